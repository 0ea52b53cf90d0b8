// Stand-in for Eclipse CDT: a DSF data model context
package org.eclipse.cdt.dsf.datamodel;

import org.eclipse.core.runtime.IAdaptable;

/**
 * Identifies an object of a debug session (the target, a thread, a memory space...) to the
 * session's services.
 */
public interface IDMContext extends IAdaptable {

	String getSessionId();

	/** The contexts this one belongs to; empty for a top-level context */
	IDMContext[] getParents();
}
