/*
 * Declares what the MCU launch delegate provides. It creates the launch object for a configuration
 * and mode, and gives the OpenOCD script generator and environment variable resolver. It also
 * gives the launch configuration type and creates new MCU configurations from either a binary or a
 * project.
 */
package fr.ac6.mcu.debug.launching;

import fr.ac6.mcu.debug.openocd.engine.generator.IMxUOpenOCDScriptGenerator;
import fr.ac6.mcu.debug.openocd.variables.IMxUOpenOCDEnvironmentVariableResolver;

import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.model.ISourceLocator;

/**
 * The MCU launch delegate: it creates MCU launch configurations and the launches that run
 * OpenOCD before GDB.
 */
public interface IMxUGDBJtagDSFLaunchConfigurationDelegate {

	/**
	 * Returns the launch as IMxUGdbLaunch, so callers reach the GdbLaunch methods and the OpenOCD
	 * process through that interface.
	 */
	IMxUGdbLaunch createIGdbLaunch(ILaunchConfiguration configuration, String mode, ISourceLocator locator)
			throws CoreException;

	IMxUOpenOCDScriptGenerator getOpenOCDScriptGenerator(ILaunchConfiguration config);

	IMxUOpenOCDEnvironmentVariableResolver getOpenOCDEnvironmentVariableResolver();

	ILaunchConfigurationType getLaunchConfigType();

	ILaunchConfiguration createConfiguration(IBinary binary, String mode);

	ILaunchConfiguration createConfiguration(IProject project, String mode);
}
