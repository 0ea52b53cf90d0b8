// Stand-in for Eclipse CDT: the C model entry point
package org.eclipse.cdt.core.model;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.internal.core.CProjectSettings;
import org.eclipse.core.resources.IProject;

/**
 * Gives the C/C++ description of a project, read from its {@code .cproject} file.
 */
public class CoreModel {

	private static final CoreModel INSTANCE = new CoreModel();

	private CoreModel() {
	}

	public static CoreModel getDefault() {
		return INSTANCE;
	}

	/**
	 * Returns the project's description, or null when the project has no {@code .cproject} (or is
	 * null, closed or missing).
	 */
	public ICProjectDescription getProjectDescription(IProject project) {
		return CProjectSettings.read(project);
	}
}
