package fr.ac6.mcu.debug.openocd.engine.interpreter;

import java.io.IOException;

import org.eclipse.core.runtime.CoreException;

import tcl.lang.TclException;

/**
 * Reads an OpenOCD script by running it in a Tcl interpreter that knows the OpenOCD commands the
 * generated scripts use, then gives the settings found in it.
 */
public interface IMxUOpenOCDScriptInterpreter {

	/**
	 * Runs the script. A Tcl error, including a command the interpreter does not know, gives a
	 * TclException; a missing or unreadable file an IOException.
	 */
	void run() throws TclException, IOException, CoreException;

	/**
	 * The shareable-device setting of the script after {@link #run()}; false when it has none.
	 */
	boolean isShareableDeviceEnabled();
}
