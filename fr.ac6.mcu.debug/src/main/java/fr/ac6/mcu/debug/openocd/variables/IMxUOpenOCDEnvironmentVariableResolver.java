package fr.ac6.mcu.debug.openocd.variables;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Turns the OpenOCD script path stored in a launch configuration into a file, and back.
 */
public interface IMxUOpenOCDEnvironmentVariableResolver {

	/**
	 * The file of the configuration's OpenOCD script attribute, or null when it has none or it
	 * cannot be resolved.
	 */
	File resolveOpenOCDScriptPath(ILaunchConfiguration configuration) throws CoreException;

	/**
	 * The file of a script path after variable substitution: an absolute path stays, a relative
	 * one is taken from the configuration's project folder. Null for an empty path, or a relative
	 * one without project.
	 */
	File resolveScriptPath(ILaunchConfiguration configuration, String path);

	/**
	 * The path to store for the file: relative to the project folder when the file is inside it,
	 * else absolute; "" for null.
	 */
	String getOpenOCDScriptFilePath(ILaunchConfiguration configuration, File file);
}
