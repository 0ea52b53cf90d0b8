// Stand-in for Eclipse CDT: the adapter factory of GDB launches
package org.eclipse.cdt.dsf.gdb.internal.ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.commands.IRestartHandler;
import org.eclipse.debug.core.commands.ITerminateHandler;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputProvider;

/**
 * Adapts a GDB launch with an active session to its session's model adapters. The session
 * adapters are made once per session, on the first request, and disposed when the session ends.
 */
@SuppressWarnings("restriction")
public class GdbAdapterFactory implements IAdapterFactory {

	/** Session adapters per session ID; a null value means "none for this session" */
	private final Map<String, GdbSessionAdapters> fSessionAdapters = new HashMap<>();

	public GdbAdapterFactory() {
		DsfSession.addSessionEndedListener(session -> {
			GdbSessionAdapters adapters;
			synchronized (fSessionAdapters) {
				adapters = fSessionAdapters.remove(session.getId());
			}
			if (adapters != null) {
				adapters.dispose();
			}
		});
	}

	@Override
	public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
		if (!(adaptableObject instanceof GdbLaunch launch)) {
			return null;
		}
		DsfSession session = launch.getSession();
		if (session == null || !DsfSession.isSessionActive(session.getId())) {
			return null;
		}
		GdbSessionAdapters adapters;
		synchronized (fSessionAdapters) {
			if (!fSessionAdapters.containsKey(session.getId())) {
				adapters = createGdbSessionAdapters(launch, session);
				if (adapters != null) {
					adapters.registerModelAdapters();
				}
				fSessionAdapters.put(session.getId(), adapters);
			}
			adapters = fSessionAdapters.get(session.getId());
		}
		Object adapter = adapters == null ? null : session.getModelAdapter(adapterType);
		return adapterType.isInstance(adapter) ? adapterType.cast(adapter) : null;
	}

	@Override
	public Class<?>[] getAdapterList() {
		return new Class<?>[] { IRestartHandler.class, IViewerInputProvider.class, ITerminateHandler.class };
	}

	/** The adapters of a new session, or null to give it none */
	protected GdbSessionAdapters createGdbSessionAdapters(ILaunch launch, DsfSession session) {
		return new GdbSessionAdapters(launch, session, getAdapterList());
	}
}
