package fr.ac6.mcu.debug;

/**
 * Constants shared by the MCU debug launches.
 */
public interface IMCUDebugConstants {

	/**
	 * Process type given to the OpenOCD process, so the GDB launch can tell it apart from the
	 * processes it creates itself.
	 */
	public static final String OPENOCD_PROCESS_CREATION_VALUE = "fr.ac6.mcu.debug.openocd"; //$NON-NLS-1$
}
