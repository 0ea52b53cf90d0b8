// Stand-in for Eclipse CDT: debug utilities
package org.eclipse.cdt.debug.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Utilities for C/C++ launch configurations.
 */
public class CDebugUtils {

	private CDebugUtils() {
	}

	/**
	 * Returns the program of the configuration (its {@code ATTR_PROGRAM_NAME}, as stored: usually
	 * project relative), or null when it is empty.
	 *
	 * @deprecated as in CDT
	 */
	@Deprecated
	public static IPath getProgramPath(ILaunchConfiguration configuration) throws CoreException {
		String program = configuration.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, ""); //$NON-NLS-1$
		return program.isBlank() ? null : new Path(program);
	}
}
