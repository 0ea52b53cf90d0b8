// Stand-in for Eclipse CDT: the images of the GDB hardware debugging UI
package org.eclipse.cdt.debug.gdbjtag.ui;

import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.swt.graphics.Image;

/**
 * Images of the GDB hardware debugging tabs. The Debugger tab shows the platform's debug target
 * image (shared: never dispose it).
 */
public class GDBJtagImages {

	private GDBJtagImages() {
	}

	public static Image getDebuggerTabImage() {
		return DebugUITools.getImage(IDebugUIConstants.IMG_OBJS_DEBUG_TARGET);
	}
}
