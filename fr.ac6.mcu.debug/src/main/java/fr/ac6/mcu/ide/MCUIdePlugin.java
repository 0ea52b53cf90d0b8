package fr.ac6.mcu.ide;

import fr.ac6.mcu.debug.MCUDebugPlugin;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Access to the images shipped in the plug-in bundle.
 */
public class MCUIdePlugin {

	/**
	 * Returns the image at this bundle-relative path (e.g. "icons/error_icon.png"), or null when
	 * there is none.
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		// The path is looked up in the MCUDebugPlugin bundle and relative to its root.
		return AbstractUIPlugin.imageDescriptorFromPlugin(MCUDebugPlugin.PLUGIN_ID, path);
	}
}
