/*
 * Writes an OpenOCD script for one launch configuration. generate checks the target file and the
 * project, builds the text with createScript and writes it as UTF-8; on failure it logs and
 * returns null instead of throwing. createScript reads the MCU, board, probe, interface, frequency
 * and reset mode attributes, falling back to defaults. It emits sections in a fixed order: probe
 * script and transport, option variables, the MCU target script, then adapter speed and reset
 * configuration.
 */
package fr.ac6.mcu.debug.openocd.engine.generator;

import fr.ac6.mcu.debug.MCUDebugPlugin;
import fr.ac6.mcu.debug.launching.MCUGDBJtagDSFLaunchConfigurationDelegate;
import fr.ac6.mcu.debug.openocd.IOPENOCDLaunchConfigurationConstants;
import fr.ac6.mcu.debug.openocd.IOPENOCDLaunchConfigurationConstants.ResetMode;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.ITargetPart.DebugDevice;
import fr.ac6.mcu.ide.core.ITargetPart.DebugDeviceLegacy;
import fr.ac6.mcu.ide.core.ITargetPart.DebugInterface;
import fr.ac6.mcu.ide.core.Mcu;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Writes an OpenOCD Tcl script from the launch configuration's settings: the probe's interface
 * script, the transport, the options as Tcl variables (read back by the script interpreter), the
 * MCU's target script, then the adapter speed and the reset configuration.
 */
public class MCUOpenOCDScriptGenerator implements IMxUOpenOCDScriptGenerator {

	private final ILaunchConfiguration configuration;
	/**
	 * May be null when the configuration has no project or the project has no location. generate
	 * then returns null.
	 */
	private final File target;

	/**
	 * Writes into the configuration's local script file.
	 */
	public MCUOpenOCDScriptGenerator(ILaunchConfiguration configuration) {
		this(configuration, IMxUOpenOCDScriptGenerator.getLocalScriptFile(configuration));
	}

	/**
	 * Writes into the given file.
	 */
	public MCUOpenOCDScriptGenerator(ILaunchConfiguration configuration, File target) {
		this.configuration = configuration;
		this.target = target;
	}

	@Override
	public File generate() {
		// Without a project there is nothing to write for, so the method returns null even when a
		// target file was given.
		if (target == null || MCUGDBJtagDSFLaunchConfigurationDelegate.getProject(configuration) == null)
			return null;
		try {
			// Files.write with no options creates or truncates the file, so each call replaces the
			// whole previous script.
			Files.write(target.toPath(), createScript().getBytes(StandardCharsets.UTF_8));
			return target;
		} catch (CoreException e) {
			MCUDebugPlugin.log(e.getStatus());
		} catch (IOException | NumberFormatException e) {
			MCUDebugPlugin.log(new Status(IStatus.ERROR, MCUDebugPlugin.PLUGIN_ID, "Cannot write the OpenOCD script " + target, e)); //$NON-NLS-1$
		}
		return null;
	}

	private String createScript() throws CoreException {
		String mcuName = configuration.getAttribute(IOPENOCDLaunchConfigurationConstants.ATTR_PROJECT_MCU, ""); //$NON-NLS-1$
		Mcu mcu = MCUIdeResources.getInstance().getMcu(mcuName);
		// An unknown MCU name, including the empty default, ends generation with a CoreException
		// that generate logs with its own status.
		if (mcu == null)
			throw new CoreException(new Status(IStatus.ERROR, MCUDebugPlugin.PLUGIN_ID,
					"No MCU known for the configuration " + configuration.getName() + ": '" + mcuName + "'")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The board is only written into the header comment, with "-" when it is empty.
		String boardName = configuration.getAttribute(IOPENOCDLaunchConfigurationConstants.ATTR_PROJECT_BOARD, ""); //$NON-NLS-1$

		DebugDevice device = getDebugDevice(configuration.getAttribute(IOPENOCDLaunchConfigurationConstants.ATTR_DEBUG_DEVICE, "")); //$NON-NLS-1$
		DebugInterface dbgIF = DebugInterface.fromXmlKey(configuration.getAttribute(IOPENOCDLaunchConfigurationConstants.ATTR_DEBUG_INTERFACE, "")); //$NON-NLS-1$
		// When fromXmlKey gives null, for example for the empty default, the default interface is
		// used.
		if (dbgIF == null)
			dbgIF = DebugInterface.getDefault();
		String frequency = configuration.getAttribute(IOPENOCDLaunchConfigurationConstants.ATTR_DEBUG_INTERFACE_FREQUENCY, ""); //$NON-NLS-1$
		// The speed is rounded to a whole number. An empty frequency uses the interface's maximum
		// supported frequency. Otherwise "1800.6" parses and rounds to 1801, while text such as
		// "fast" throws NumberFormatException.
		long speed = frequency.isEmpty() ? Math.round(dbgIF.getMaxSupportedFrequency()) : Math.round(Double.parseDouble(frequency));
		// As with the interface, a null result from the stored key falls back to the default reset
		// mode.
		ResetMode resetMode = ResetMode.fromConfigurationAttributeKey(configuration.getAttribute(IOPENOCDLaunchConfigurationConstants.ATTR_DEBUG_RESET_MODE, "")); //$NON-NLS-1$
		if (resetMode == null)
			resetMode = ResetMode.getDefault();

		StringBuilder script = new StringBuilder();
		line(script, "# OpenOCD script of the MCU debug configuration \"" + configuration.getName() + "\""); //$NON-NLS-1$ //$NON-NLS-2$
		line(script, "# Board: " + (boardName.isEmpty() ? "-" : boardName)); //$NON-NLS-1$ //$NON-NLS-2$
		line(script, "# MCU: " + mcu.getName()); //$NON-NLS-1$
		line(script, "# Written from the configuration's settings: changes made here are lost when it is written again."); //$NON-NLS-1$
		line(script, ""); //$NON-NLS-1$
		line(script, "# Probe"); //$NON-NLS-1$
		line(script, "source [find " + device.getOpenOcdInterfaceScript() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
		line(script, "transport select hla_" + dbgIF.getXmlKey()); //$NON-NLS-1$
		line(script, ""); //$NON-NLS-1$
		line(script, "# Options"); //$NON-NLS-1$
		// Each option becomes a Tcl variable set to 1 or 0. By default low power and watchdog stop
		// are on and the shareable device is off.
		line(script, "set ENABLE_LOW_POWER " + flag(IOPENOCDLaunchConfigurationConstants.ATTR_DEBUG_LOW_POWER_MODE_ALLOWED, true)); //$NON-NLS-1$
		line(script, "set STOP_WATCHDOG " + flag(IOPENOCDLaunchConfigurationConstants.ATTR_DEBUG_STOP_WATCHDOG_WHEN_HALTED_ALLOWED, true)); //$NON-NLS-1$
		line(script, "set SHAREABLE_DEVICE " + flag(IOPENOCDLaunchConfigurationConstants.ATTR_DEBUG_DEVICE_SHAREABLE_ALLOWED, false)); //$NON-NLS-1$
		line(script, ""); //$NON-NLS-1$
		line(script, "# Target"); //$NON-NLS-1$
		line(script, "source [find " + mcu.getOpenOcdTarget() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
		line(script, ""); //$NON-NLS-1$
		line(script, "# Connection (speed in kHz)"); //$NON-NLS-1$
		line(script, "adapter speed " + speed); //$NON-NLS-1$
		line(script, "reset_config " + getResetConfig(resetMode)); //$NON-NLS-1$
		return script.toString();
	}

	/**
	 * A legacy device key maps onto its current device; an empty key gives the default device.
	 */
	private static DebugDevice getDebugDevice(String key) throws CoreException {
		// An empty key gives the default device. A key known as a legacy device maps to its
		// current device; any other key is looked up directly.
		if (key.isEmpty())
			return DebugDevice.getDefault();
		DebugDeviceLegacy legacy = DebugDeviceLegacy.fromXmlKey(key);
		return legacy != null ? legacy.getCommon() : DebugDevice.fromXmlKey(key);
	}

	/**
	 * Connect-under-reset adds connect_assert_srst to the hard-reset settings. Any other mode, the
	 * default included, gives "none".
	 */
	private static String getResetConfig(ResetMode resetMode) {
		switch (resetMode) {
		case CONNECT_UNDER_RESET:
			return "srst_only srst_nogate connect_assert_srst"; //$NON-NLS-1$
		case HARD:
			return "srst_only srst_nogate"; //$NON-NLS-1$
		default:
			return "none"; //$NON-NLS-1$
		}
	}

	/**
	 * The attribute is read as a string. Boolean.parseBoolean accepts only "true", ignoring case.
	 * An absent attribute with default true gives "true" and so "1", while any other stored text
	 * gives "0".
	 */
	private String flag(String key, boolean defaultValue) throws CoreException {
		return Boolean.parseBoolean(configuration.getAttribute(key, Boolean.toString(defaultValue))) ? "1" : "0"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Every line ends with '\n', whatever the platform's line separator.
	 */
	private static void line(StringBuilder script, String text) {
		script.append(text).append('\n');
	}
}
