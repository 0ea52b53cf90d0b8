package fr.ac6.mcu.debug.openocd.setup;

import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * OpenOCD setup of one MCU launch configuration. It also defines how the configuration obtains
 * its OpenOCD script (the scripting mode).
 */
public class MCUDebugOpenOCDCommonSetupManager {

	/**
	 * Where the OpenOCD script of a configuration comes from: generated from the configuration's
	 * settings, or a file the user provides. The attribute key is what the configuration stores.
	 */
	public enum OpenOCDScriptingMode {
		/**
		 * These keys are what configurations store; changing one makes stored configurations no
		 * longer match.
		 */
		AUTOMATED_BUILD("automated"), //$NON-NLS-1$
		END_USER_PROVIDED("end_user"); //$NON-NLS-1$

		private final String attributeKey;

		OpenOCDScriptingMode(String attributeKey) {
			this.attributeKey = attributeKey;
		}

		public String getConfigurationAttributeKey() {
			return attributeKey;
		}

		/**
		 * Matching ignores case; an unknown, empty or null key gives null.
		 */
		public static OpenOCDScriptingMode fromConfigurationAttributeKey(String attributeKey) {
			// Matching ignores case, so "Automated" gives AUTOMATED_BUILD. Callers must handle
			// null.
			if (attributeKey != null)
				for (OpenOCDScriptingMode mode : values())
					if (attributeKey.equalsIgnoreCase(mode.attributeKey))
						return mode;
			return null;
		}
	}

	private final ILaunchConfiguration configuration;

	public MCUDebugOpenOCDCommonSetupManager(ILaunchConfiguration configuration) {
		this.configuration = configuration;
	}

	public ILaunchConfiguration getConfiguration() {
		return configuration;
	}
}
