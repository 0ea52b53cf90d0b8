package fr.ac6.mcu.debug.openocd.setup;

import fr.ac6.mcu.debug.launching.MCUGDBJtagDSFLaunchConfigurationDelegate;

import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Creates the OpenOCD setup manager of a launch configuration.
 */
public class MCUDebugOpenOCDSetupManagerFactory {

	/**
	 * Only static methods; not instantiated.
	 */
	private MCUDebugOpenOCDSetupManagerFactory() {
	}

	/**
	 * Returns null when the configuration has no project, since OpenOCD is then not set up for it.
	 */
	public static MCUDebugOpenOCDCommonSetupManager createOpenOCDSetupManager(ILaunchConfiguration configuration) {
		// Callers must handle null, since no manager exists without a project.
		if (MCUGDBJtagDSFLaunchConfigurationDelegate.getProject(configuration) == null)
			return null;
		return new MCUDebugOpenOCDCommonSetupManager(configuration);
	}
}
