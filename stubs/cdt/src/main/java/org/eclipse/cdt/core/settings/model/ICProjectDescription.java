// Stand-in for Eclipse CDT: the C/C++ settings of a project
package org.eclipse.cdt.core.settings.model;

/**
 * The C/C++ settings of a project.
 */
public interface ICProjectDescription {

	/** The active build configuration, or null when the project has none */
	ICConfigurationDescription getActiveConfiguration();
}
