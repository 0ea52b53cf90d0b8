package fr.ac6.mcu.debug.ui;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

/**
 * The tab group of an MCU launch configuration.
 */
public interface IMxUGDBJtagLaunchConfigurationTabGroup {

	/**
	 * Gives a new configuration of the project the defaults of the tabs.
	 */
	void setDefaults(IProject project, ILaunchConfigurationWorkingCopy configuration) throws CoreException;
}
