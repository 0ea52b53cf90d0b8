// Stand-in for Eclipse CDT: the managed build project
package org.eclipse.cdt.managedbuilder.core;

/**
 * The build configurations of a managed build project.
 */
public interface IManagedProject {

	/** The configuration with this ID, or null */
	IConfiguration getConfiguration(String id);
}
