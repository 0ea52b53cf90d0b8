// Stand-in for Eclipse CDT: the DSF service base class
package org.eclipse.cdt.dsf.service;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;

/**
 * A service kept by its session: {@link #initialize} registers it there (then
 * {@link DsfServicesTracker} finds it), {@link #shutdown} unregisters it.
 */
public abstract class AbstractDsfService implements IDsfService {

	private final DsfSession fSession;

	protected AbstractDsfService(DsfSession session) {
		fSession = session;
	}

	public DsfSession getSession() {
		return fSession;
	}

	@Override
	public void initialize(RequestMonitor rm) {
		fSession.registerService(this);
		rm.done();
	}

	@Override
	public void shutdown(RequestMonitor rm) {
		fSession.unregisterService(this);
		rm.done();
	}
}
