// Stand-in for Eclipse CDT: the C/C++ launch configuration attribute keys
package org.eclipse.cdt.debug.core;

/**
 * Attribute keys of C/C++ launch configurations (CDT's key strings).
 */
public interface ICDTLaunchConfigurationConstants {

	/** String: name of the project */
	String ATTR_PROJECT_NAME = "org.eclipse.cdt.launch.PROJECT_ATTR"; //$NON-NLS-1$

	/** String: path of the program, project relative or absolute */
	String ATTR_PROGRAM_NAME = "org.eclipse.cdt.launch.PROGRAM_NAME"; //$NON-NLS-1$

	/** int: whether to build before launching, one of the BUILD_BEFORE_LAUNCH_* values */
	String ATTR_BUILD_BEFORE_LAUNCH = "org.eclipse.cdt.launch.ATTR_BUILD_BEFORE_LAUNCH_ATTR"; //$NON-NLS-1$

	/** ATTR_BUILD_BEFORE_LAUNCH value: follow the workspace setting */
	int BUILD_BEFORE_LAUNCH_USE_WORKSPACE_SETTING = 2;

	/** String: ID of the build configuration to use */
	String ATTR_PROJECT_BUILD_CONFIG_ID = "org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR"; //$NON-NLS-1$
}
