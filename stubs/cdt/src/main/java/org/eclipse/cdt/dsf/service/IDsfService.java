// Stand-in for Eclipse CDT: a DSF service
package org.eclipse.cdt.dsf.service;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;

/**
 * A service of a DSF session. Both methods are called on the session executor.
 */
public interface IDsfService {

	/** Starts the service and makes it available in its session */
	void initialize(RequestMonitor rm);

	/** Stops the service and removes it from its session */
	void shutdown(RequestMonitor rm);
}
