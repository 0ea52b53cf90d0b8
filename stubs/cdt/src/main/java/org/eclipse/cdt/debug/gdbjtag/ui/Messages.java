// Stand-in for Eclipse CDT: the texts of the GDB hardware debugging UI
package org.eclipse.cdt.debug.gdbjtag.ui;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the GDB hardware debugging tabs, from {@code messages.properties} next to this class.
 */
public class Messages {

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(
			"org.eclipse.cdt.debug.gdbjtag.ui.messages", Locale.getDefault(), Messages.class.getClassLoader()); //$NON-NLS-1$

	private Messages() {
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
