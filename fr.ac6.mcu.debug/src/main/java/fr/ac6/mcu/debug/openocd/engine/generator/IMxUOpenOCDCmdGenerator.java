package fr.ac6.mcu.debug.openocd.engine.generator;

import java.util.Collection;

import org.eclipse.core.runtime.IPath;

/**
 * Builds the OpenOCD arguments (everything after the executable) for each use of OpenOCD.
 */
public interface IMxUOpenOCDCmdGenerator {

	/**
	 * Arguments for a debug session: OpenOCD stays up and serves GDB on the port ("" keeps the
	 * default port). The options, which may be null, are appended as given.
	 */
	Collection<String> getDebugCmd(IPath programPath, String port, String[] options);

	/**
	 * Arguments to program the project-relative program, reset the target and exit. The options,
	 * which may be null, come before the program command.
	 */
	Collection<String> getRunCmd(IPath programPath, String[] options);

	/**
	 * Arguments to erase the whole flash and exit.
	 */
	Collection<String> getEraseCmd();

	/**
	 * Arguments to program the program, a path OpenOCD finds from its working folder, then
	 * optionally reset the target, and exit.
	 */
	Collection<String> getProgramCmd(String program, boolean doReset);
}
