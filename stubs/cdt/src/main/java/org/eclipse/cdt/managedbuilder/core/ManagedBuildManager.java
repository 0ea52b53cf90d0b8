// Stand-in for Eclipse CDT: the managed build manager
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.internal.core.CProjectSettings;
import org.eclipse.core.resources.IResource;

/**
 * Gives the managed build information of a project, read from its {@code .cproject} file.
 */
public class ManagedBuildManager {

	private ManagedBuildManager() {
	}

	/**
	 * Returns the build information of the resource's project, or null when it has no
	 * {@code .cproject}.
	 */
	public static IManagedBuildInfo getBuildInfo(IResource resource) {
		return resource == null ? null : CProjectSettings.read(resource.getProject());
	}
}
