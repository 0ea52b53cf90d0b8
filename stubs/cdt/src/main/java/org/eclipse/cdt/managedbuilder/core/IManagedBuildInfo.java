// Stand-in for Eclipse CDT: the managed build information of a project
package org.eclipse.cdt.managedbuilder.core;

/**
 * The managed build information of a project.
 */
public interface IManagedBuildInfo {

	IManagedProject getManagedProject();

	/** The active build configuration, or null when the project has none */
	IConfiguration getDefaultConfiguration();
}
