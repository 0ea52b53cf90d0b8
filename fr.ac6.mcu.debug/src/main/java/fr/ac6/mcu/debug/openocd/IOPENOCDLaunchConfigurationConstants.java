/*
 * Gathers the launch-configuration attribute keys, default values, error codes and error messages
 * used by the OpenOCD debug launch, plus the ResetMode enum. Several defaults are computed when
 * the interface is initialized, by calling target-part defaults, the scripting-mode enum, the
 * Eclipse preferences service and the external tools plugin. Those components must therefore be
 * available when any constant here is first used. ResetMode converts between the strings stored in
 * a configuration and the labels shown in the UI.
 */
package fr.ac6.mcu.debug.openocd;

import fr.ac6.mcu.debug.openocd.setup.MCUDebugOpenOCDCommonSetupManager;
import fr.ac6.mcu.debug.ui.LaunchMessages;
import fr.ac6.mcu.externaltools.MCUExternalToolsPlugin;
import fr.ac6.mcu.ide.core.ITargetPart;

import java.io.File;

import org.eclipse.core.runtime.Platform;

public interface IOPENOCDLaunchConfigurationConstants
{
	/**
	 * These strings are the keys under which values are saved in launch configurations. Changing
	 * one means values already saved under the old key are no longer read.
	 */
	public static final String ATTR_PROJECT_MCU = "DEBBUGER_MCU_NAME";
	public static final String ATTR_PROJECT_BOARD = "DEBBUGER_BOARD_NAME";
	public static final String ATTR_OPENOCD_NAME = "fr.ac6.mcu.ide.OPENOCD_NAME";
	public static final String ATTR_OPENOCD_OTHER_OPTIONS = "fr.ac6.mcu.ide.OPENOCD_OTHER_OPTIONS";
	public static final String ATTR_OPENOCD_SCRIPTING_MODE = "fr.ac6.mcu.ide.OPENOCD_SCRIPT_CHOICE";
	public static final String ATTR_OPENOCD_GENERATOR_OPTION = "fr.ac6.mcu.ide.OPENOCD_GENERATOR_OPTION";
	public static final String ATTR_OPENOCD_SCRIPT_IS_LEGACY = "fr.ac6.mcu.ide.OPENOCD_SCRIPT_IS_LEGACY";
	public static final String ATTR_OPENOCD_SCRIPT = "fr.ac6.mcu.ide.OPENOCD_SCRIPT";
	public static final String ATTR_DEBUG_INTERFACE = "fr.ac6.mcu.ide.DBG_INTERFACE";
	public static final String ATTR_DEBUG_DEVICE = "fr.ac6.mcu.ide.DBG_DEVICE";
	public static final String ATTR_DEBUG_INTERFACE_FREQUENCY = "fr.ac6.mcu.ide.DBG_INTERFACE_FREQUENCY";
	public static final String ATTR_DEBUG_DEVICE_SHAREABLE_ALLOWED = "fr.ac6.mcu.ide.DBG_DEVICE_SHAREABLE_ALLOWED";
	public static final String ATTR_DEBUG_RESET_MODE = "fr.ac6.mcu.ide.DBG_RESET_MODE";
	public static final String ATTR_DEBUG_LOW_POWER_MODE_ALLOWED = "fr.ac6.mcu.ide.DBG_LOW_POWER_MODE_ALLOWED"; //$NON-NLS-1$
	public static final String ATTR_DEBUG_STOP_WATCHDOG_WHEN_HALTED_ALLOWED = "fr.ac6.mcu.ide.DBG_STOP_WATCHDOG_THEN_HALTED_ALLOWED"; //$NON-NLS-1$

	/**
	 * Eclipse string variable that is expanded when the launch substitutes variables in the
	 * OpenOCD command.
	 */
	public final static String DEFAULT_OPENOCD_PATHVAR = "${openstm32_openocd_path}";
	/**
	 * Used by the launch when the configuration has no port attribute.
	 */
	public static final int DEFAULT_OPENOCD_PORT = 3333;
	public static final String DEFAULT_OPENOCD_SCRIPT = "";
	/**
	 * Boolean defaults are stored as the strings "true" or "false", matching how the attributes
	 * are kept.
	 */
	public static final String DEFAULT_OPENOCD_SCRIPT_IS_LEGACY = Boolean.toString(false);
	public static final String DEFAULT_OPENOCD_OTHER_OPTIONS = "";
	/**
	 * Computed once, at interface initialization, from the default debug device's XML key.
	 */
	public static final String DEFAULT_OPENOCD_DEVICE = ITargetPart.DebugDevice.getDefault().getXmlKey();
	public static final String DEFAULT_OPENOCD_INTERFACE = ITargetPart.DebugInterface.getDefault().getXmlKey();
	public static final String DEFAULT_OPENOCD_INTERFACE_FREQUENCY = ITargetPart.DebugInterface.getDefault().getMaxSupportedFrequency().toString();
	public static final String DEFAULT_OPENOCD_SCRIPTING_MODE = MCUDebugOpenOCDCommonSetupManager.OpenOCDScriptingMode.AUTOMATED_BUILD.getConfigurationAttributeKey();
	public static final String DEFAULT_OPENOCD_DEVICE_SHAREABLE_ALLOWED = Boolean.toString(false);
	public static final String DEFAULT_OPENOCD_LOW_POWER_MODE_ALLOWED = Boolean.toString(true);
	public static final String DEFAULT_OPENOCD_STOP_WATCHDOG_WHEN_HALTED_ALLOWED = Boolean.toString(true);


	// The default GDB command for the given host
	public static final String defaultGdbCommand =
			Platform.getPreferencesService().getString(
					"org.eclipse.cdt.dsf.gdb",
					"defaultGdbCommand", "", null);
	/**
	 * Builds a quoted path of the form "${openstm32_openocd_path}<separator><binary name>", using
	 * the host's separator character. The launch removes the quotes from every argument before
	 * OpenOCD starts.
	 */
	public static final String defaultOpenOcdCommand = "\"" + DEFAULT_OPENOCD_PATHVAR + File.separatorChar + MCUExternalToolsPlugin.getOpenOcdBinName() + "\"";

	// Errors specific to OpenOCD
	public static final int ERR_OPENOCD_NOT_FOUND = 200;
	/**
	 * The error codes run 200 to 205 and are used as IStatus codes in the CoreExceptions thrown by
	 * the launch.
	 */
	public static final int ERR_SCRIPT_NOT_FOUND = 201;
	public static final int ERR_DBGIF_NOT_SELECTED = 202;
	public static final int ERR_UNKNOWN = 203;
	public static final int ERR_OPENOCD_NOT_RUNNING= 204;
	public static final int ERR_SCRIPT_NOT_GENERATED = 205;
	public static final String ERR_MSG_OPENOCD_NOT_FOUND = "OpenOCD Binary not found";
	public static final String ERR_MSG_OPENOCD_CANNOT_EXECUTE = "OpenOCD Binary cannot be executed";
	/**
	 * Ends with ": " because the launch appends the configured script attribute to this message.
	 */
	public static final String ERR_MSG_SCRIPT_NOT_FOUND = "OpenOCD Script not found (or not support yet): ";
	public static final String ERR_MSG_SCRIPT_NOT_GENERATED = "OpenOCD Script not generated";
	public static final String ERR_MSG_DBGIF_NOT_SELECTED = "Debug Interface not selected, Please go to debug configuration and select a device and an interface under Debugger tab";
	public static final String ERR_MSG_UNKNOWN = "Unknown Error, please recreate a debug configuration";
	public static final String ERR_MSG_OPENOCD_NOT_RUNNING = "OpenOCD cannot connect to target, please go to OpenOCD error message in the console (Debug perspective)";

	/**
	 * Each constant pairs the string stored in a configuration with the UI label used for display.
	 */
	public static enum ResetMode
	{
		/**
		 * Only this constant passes true for isDefault. The other two use the two-argument
		 * constructor, which passes false.
		 */
		CONNECT_UNDER_RESET("connect_under_reset", LaunchMessages.LaunchConfigurationDebuggerTab_OpenOcdConfigurationScript_Reset_ConnectUnderReset_Text, true),
		HARD("hard", LaunchMessages.LaunchConfigurationDebuggerTab_OpenOcdConfigurationScript_Reset_Hard_Text),
		SOFT("soft", LaunchMessages.LaunchConfigurationDebuggerTab_OpenOcdConfigurationScript_Reset_Soft_Text);

		private final boolean isDefault;
		private final String attributeKey;
		private final String decorationLabel;

		ResetMode(String attributeKey, String decorationLabel) {
			this(attributeKey, decorationLabel, false);
		}

		ResetMode(String attributeKey, String decorationLabel, boolean isDefault) {
			this.attributeKey = attributeKey;
			this.isDefault = isDefault;
			this.decorationLabel = decorationLabel;
		}

		/**
		 * Returns the first default-flagged constant in declaration order, which is
		 * CONNECT_UNDER_RESET here. It returns null only if no constant is flagged.
		 */
		public static ResetMode getDefault() {
			for (ResetMode mode : values())
				if (mode.isDefault)
					return mode;
			return null;
		}

		public boolean isDefault() {
			return isDefault;
		}

		/**
		 * Matching ignores case, so "HARD" or "hard" both give HARD. A null or unrecognised key
		 * gives null.
		 */
		public static ResetMode fromConfigurationAttributeKey(String attributeKey) {
			if (attributeKey != null) {
				for (ResetMode resetMode : values())
					if (attributeKey.equalsIgnoreCase(resetMode.attributeKey))
						return resetMode;
				return null;
			}
			else
				return null;
		}

		public String getDecorationLabel() {
			return decorationLabel;
		}

		public String getConfigurationAttributeKey() {
			return attributeKey;
		}

		/**
		 * String conversion yields the UI label rather than the constant name. For example, SOFT
		 * converts to its Soft reset text message.
		 */
		@Override
		public String toString() {
			return getDecorationLabel();
		}
	}
}
