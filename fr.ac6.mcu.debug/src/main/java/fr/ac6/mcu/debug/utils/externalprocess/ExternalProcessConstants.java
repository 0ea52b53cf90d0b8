package fr.ac6.mcu.debug.utils.externalprocess;

/**
 * Constants of the external processes the plug-in starts.
 */
public interface ExternalProcessConstants {

	/**
	 * An output stream of a process.
	 */
	enum StreamType {
		/**
		 * STDOUT selects Process.getInputStream and STDERR selects getErrorStream.
		 */
		STDOUT, STDERR;
	}
}
