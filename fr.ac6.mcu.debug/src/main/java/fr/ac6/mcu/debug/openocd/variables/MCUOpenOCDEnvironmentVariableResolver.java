package fr.ac6.mcu.debug.openocd.variables;

import fr.ac6.mcu.debug.launching.MCUGDBJtagDSFLaunchConfigurationDelegate;
import fr.ac6.mcu.debug.openocd.IOPENOCDLaunchConfigurationConstants;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Resolves OpenOCD script paths, which are stored relative to the configuration's project folder
 * when the script is inside it (e.g. "blink Debug.cfg"), else as absolute paths. Stored paths may
 * hold string variables such as ${workspace_loc}.
 */
public class MCUOpenOCDEnvironmentVariableResolver implements IMxUOpenOCDEnvironmentVariableResolver {

	@Override
	public File resolveOpenOCDScriptPath(ILaunchConfiguration configuration) throws CoreException {
		return resolveScriptPath(configuration,
				configuration.getAttribute(IOPENOCDLaunchConfigurationConstants.ATTR_OPENOCD_SCRIPT, IOPENOCDLaunchConfigurationConstants.DEFAULT_OPENOCD_SCRIPT));
	}

	/**
	 * A path whose variables cannot be substituted is taken as written, so it resolves to a file
	 * that does not exist.
	 */
	@Override
	public File resolveScriptPath(ILaunchConfiguration configuration, String path) {
		// A null or blank path gives null. Surrounding spaces are trimmed before substitution.
		if (path == null || path.trim().isEmpty())
			return null;
		String resolved = path.trim();
		try {
			// On an unknown variable the trimmed path is kept as written.
			resolved = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(resolved);
		} catch (CoreException e) {
			// Unknown variable: keep the path as written
		}
		File file = new File(resolved);
		if (file.isAbsolute())
			return file;
		IPath location = getProjectLocation(configuration);
		// A relative path is taken from the project folder: "blink Debug.cfg" under /ws/blink
		// gives /ws/blink/blink Debug.cfg. Without a project it gives null.
		return location == null ? null : new File(location.toFile(), resolved);
	}

	@Override
	public String getOpenOCDScriptFilePath(ILaunchConfiguration configuration, File file) {
		if (file == null)
			return ""; //$NON-NLS-1$
		IPath filePath = Path.fromOSString(file.getAbsolutePath());
		IPath location = getProjectLocation(configuration);
		// The segment count check excludes the project folder itself, which is then stored as an
		// absolute path.
		if (location != null && location.isPrefixOf(filePath) && filePath.segmentCount() > location.segmentCount())
			return filePath.makeRelativeTo(location).toString();
		return file.getAbsolutePath();
	}

	private static IPath getProjectLocation(ILaunchConfiguration configuration) {
		IProject project = MCUGDBJtagDSFLaunchConfigurationDelegate.getProject(configuration);
		return project == null ? null : project.getLocation();
	}
}
