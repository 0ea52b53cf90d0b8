// Stand-in for Eclipse CDT: the DSF services tracker
package org.eclipse.cdt.dsf.service;

import org.osgi.framework.BundleContext;

/**
 * Finds the services of a session. The stand-in keeps services in their session rather than in
 * the OSGi service registry, so the bundle context is not used (it may be null).
 */
public class DsfServicesTracker {

	private final String fSessionId;

	private volatile boolean fDisposed;

	public DsfServicesTracker(BundleContext context, String sessionId) {
		fSessionId = sessionId;
	}

	/**
	 * Returns the first started service of the session that is of the given type, or null (also
	 * after {@link #dispose()} or once the session has ended).
	 */
	public <V> V getService(Class<V> serviceClass) {
		DsfSession session = DsfSession.getSession(fSessionId);
		return fDisposed || session == null ? null : session.getService(serviceClass);
	}

	public void dispose() {
		fDisposed = true;
	}
}
