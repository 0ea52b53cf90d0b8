// Stand-in for Eclipse CDT: the debug UI plug-in
package org.eclipse.cdt.debug.ui;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;

/**
 * Logging of the C/C++ debug UI.
 */
public class CDebugUIPlugin {

	private CDebugUIPlugin() {
	}

	/** Writes the exception's status to the platform log */
	public static void log(CoreException e) {
		ILog.of(CDebugUIPlugin.class).log(e.getStatus());
	}
}
