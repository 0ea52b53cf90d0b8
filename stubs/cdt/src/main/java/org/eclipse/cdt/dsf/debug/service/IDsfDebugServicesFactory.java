// Stand-in for Eclipse CDT: the DSF debug services factory
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.service.DsfSession;

/**
 * Creates the services of a debug session.
 */
public interface IDsfDebugServicesFactory {

	/**
	 * Returns a new, not yet initialized, service of the type for the session, or null when the
	 * factory has none.
	 */
	<V> V createService(Class<V> clazz, DsfSession session, Object... optionalArguments);
}
