package fr.ac6.mcu.debug.ui;

import fr.ac6.mcu.debug.openocd.engine.generator.IMxUOpenOCDScriptGenerator;
import fr.ac6.mcu.debug.openocd.engine.interpreter.IMxUOpenOCDScriptInterpreter;
import fr.ac6.mcu.debug.openocd.variables.IMxUOpenOCDEnvironmentVariableResolver;

import java.io.File;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;

/**
 * The Debugger tab of an MCU launch configuration, with the hooks its tab group calls.
 */
public interface IMxUDebuggerTab {

	/**
	 * Fills a new working copy with the tab's default attributes.
	 */
	void doSetDefaults(ILaunchConfigurationWorkingCopy configuration);

	/**
	 * Hands the tab group the concrete tab object; this interface itself does not extend the tab
	 * class.
	 */
	AbstractLaunchConfigurationTab getAbstractLaunchConfigurationTab();

	IMxUOpenOCDScriptGenerator getOpenOCDScriptGenerator(ILaunchConfiguration config);

	IMxUOpenOCDEnvironmentVariableResolver getOpenOCDEnvironmentVariableResolver();

	/**
	 * The interpreter runs the given script to check it and to read settings such as the shareable
	 * device option.
	 */
	IMxUOpenOCDScriptInterpreter getOpenOCDScriptInterpreter(ILaunchConfiguration launchConfig, File openOCDScriptFile);

	/** Called by the tab group when the configuration is applied. */
	void doOnTabGroupApply(ILaunchConfigurationWorkingCopy configuration);

	/** Called by the tab group when a launch configuration is deleted. */
	void doOnLaunchConfigurationRemoval(ILaunchConfiguration configuration);
}
