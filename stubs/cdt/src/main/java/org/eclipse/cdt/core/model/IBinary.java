// Stand-in for Eclipse CDT: an executable of a C/C++ project
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IResource;

/**
 * A binary (executable) file of a C/C++ project.
 */
public interface IBinary {

	ICProject getCProject();

	IResource getResource();
}
