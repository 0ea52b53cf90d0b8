// Stand-in for Eclipse CDT: a C/C++ project of the C model
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IProject;

/**
 * The C model element of a C/C++ project.
 */
public interface ICProject {

	IProject getProject();
}
