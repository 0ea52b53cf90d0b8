// Stand-in for Eclipse CDT: GDB launch utilities
package org.eclipse.cdt.dsf.gdb.launching;

import org.eclipse.cdt.dsf.gdb.service.SessionType;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Reads the kind of session from a GDB launch configuration.
 */
public class LaunchUtils {

	private LaunchUtils() {
	}

	/** REMOTE when the configuration uses a remote target (GDB hardware debugging), else LOCAL */
	public static SessionType getSessionType(ILaunchConfiguration config) {
		try {
			return config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.useRemoteTarget", false) //$NON-NLS-1$
					? SessionType.REMOTE : SessionType.LOCAL;
		} catch (CoreException e) {
			return SessionType.LOCAL;
		}
	}

	/** Always false: the stand-in starts the program, it never attaches to a running one */
	public static boolean getIsAttach(ILaunchConfiguration config) {
		return false;
	}
}
