// Stand-in for Eclipse CDT: the texts of the GDB launch
package org.eclipse.cdt.dsf.gdb.launching;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the GDB launch, from {@code LaunchMessages.properties} next to this class.
 */
public class LaunchMessages {

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(
			"org.eclipse.cdt.dsf.gdb.launching.LaunchMessages", Locale.getDefault(), //$NON-NLS-1$
			LaunchMessages.class.getClassLoader());

	private LaunchMessages() {
	}

	/** The text of the key, or "!key!" when there is none */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
