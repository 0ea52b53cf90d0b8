package fr.ac6.mcu.debug.openocd.engine.generator;

import fr.ac6.mcu.debug.launching.MCUGDBJtagDSFLaunchConfigurationDelegate;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Writes the OpenOCD script of a launch configuration from its settings. The script of a
 * configuration lives in its project folder as {@code <configuration name>.cfg}.
 */
public interface IMxUOpenOCDScriptGenerator {

	/**
	 * Writes the script; returns its file, or null when it could not be written.
	 */
	File generate();

	/**
	 * The generated script file of the configuration, or null when it has no project.
	 */
	static File getLocalScriptFile(ILaunchConfiguration configuration) {
		// A configuration without a project gives null, and so does the two-argument form.
		return getLocalScriptFile(MCUGDBJtagDSFLaunchConfigurationDelegate.getProject(configuration), configuration.getName());
	}

	/**
	 * The generated script file of the named configuration of the project, or null when the
	 * project or its location is unknown.
	 */
	static File getLocalScriptFile(IProject project, String configName) {
		// Either part missing gives null rather than a file in some other folder.
		if (project == null || configName == null)
			return null;
		IPath location = project.getLocation();
		// A project whose location cannot be determined has no folder to hold the script.
		if (location == null)
			return null;
		// The configuration name is used as is, spaces included: "blink Debug" gives "blink
		// Debug.cfg".
		return new File(location.toFile(), configName + ".cfg"); //$NON-NLS-1$
	}
}
