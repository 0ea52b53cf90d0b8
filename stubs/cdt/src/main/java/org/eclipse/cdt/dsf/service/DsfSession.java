// Stand-in for Eclipse CDT: the DSF session
package org.eclipse.cdt.dsf.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Filter;

/**
 * A debug session: its executor, its services, the listeners of its service events and its model
 * adapters. Sessions are numbered "0", "1"... in start order.
 */
public class DsfSession {

	/** Told of each new session, in the thread that started it */
	public interface SessionStartedListener {
		void sessionStarted(DsfSession session);
	}

	/** Told of each ended session, in the thread that ended it (a GDB launch ends it on its executor) */
	public interface SessionEndedListener {
		void sessionEnded(DsfSession session);
	}

	private static final List<SessionStartedListener> fgStartedListeners = new CopyOnWriteArrayList<>();

	private static final List<SessionEndedListener> fgEndedListeners = new CopyOnWriteArrayList<>();

	private static final Map<String, DsfSession> fgActiveSessions = new LinkedHashMap<>();

	private static int fgSessionIdCounter;

	private final String fId;

	private final String fOwnerId;

	private final DsfExecutor fExecutor;

	private final Map<Object, Filter> fListeners = new LinkedHashMap<>();

	private final Map<Class<?>, Object> fModelAdapters = new ConcurrentHashMap<>();

	private final List<IDsfService> fServices = new CopyOnWriteArrayList<>();

	private DsfSession(DsfExecutor executor, String ownerId, String id) {
		fExecutor = executor;
		fOwnerId = ownerId;
		fId = id;
	}

	/** Starts a session on the executor; the started listeners are called in this thread. */
	public static DsfSession startSession(DsfExecutor executor, String ownerId) {
		DsfSession session;
		synchronized (DsfSession.class) {
			session = new DsfSession(executor, ownerId, Integer.toString(fgSessionIdCounter++));
			fgActiveSessions.put(session.fId, session);
		}
		for (SessionStartedListener listener : fgStartedListeners) {
			SafeRunner.run(() -> listener.sessionStarted(session));
		}
		return session;
	}

	/**
	 * Ends the session (nothing when it is not active): the ended listeners are called in this
	 * thread, then its services, event listeners and model adapters are dropped.
	 */
	public static void endSession(DsfSession session) {
		synchronized (DsfSession.class) {
			if (fgActiveSessions.remove(session.fId) == null) {
				return;
			}
		}
		for (SessionEndedListener listener : fgEndedListeners) {
			SafeRunner.run(() -> listener.sessionEnded(session));
		}
		synchronized (session.fListeners) {
			session.fListeners.clear();
		}
		session.fModelAdapters.clear();
		session.fServices.clear();
	}

	public static synchronized DsfSession getSession(String sessionId) {
		return fgActiveSessions.get(sessionId);
	}

	public static synchronized boolean isSessionActive(String sessionId) {
		return fgActiveSessions.containsKey(sessionId);
	}

	public static synchronized DsfSession[] getActiveSessions() {
		return fgActiveSessions.values().toArray(new DsfSession[0]);
	}

	public static void addSessionStartedListener(SessionStartedListener listener) {
		fgStartedListeners.add(listener);
	}

	public static void removeSessionStartedListener(SessionStartedListener listener) {
		fgStartedListeners.remove(listener);
	}

	public static void addSessionEndedListener(SessionEndedListener listener) {
		fgEndedListeners.add(listener);
	}

	public static void removeSessionEndedListener(SessionEndedListener listener) {
		fgEndedListeners.remove(listener);
	}

	public String getId() {
		return fId;
	}

	public String getOwnerId() {
		return fOwnerId;
	}

	public DsfExecutor getExecutor() {
		return fExecutor;
	}

	/**
	 * Adds a listener whose public methods annotated {@link DsfServiceEventHandler} receive the
	 * session's events.
	 *
	 * @param filter matched against the properties an event is dispatched with; null for all events
	 */
	public void addServiceEventListener(Object listener, Filter filter) {
		synchronized (fListeners) {
			fListeners.put(listener, filter);
		}
	}

	public void removeServiceEventListener(Object listener) {
		synchronized (fListeners) {
			fListeners.remove(listener);
		}
	}

	/**
	 * Delivers the event, on the executor, to each listener's {@link DsfServiceEventHandler} methods
	 * whose parameter type accepts it. A listener's filter is applied when properties are given;
	 * events dispatched without properties reach every listener. Nothing happens once the executor
	 * is shut down.
	 */
	public void dispatchEvent(final Object event, final Dictionary<String, ?> serviceProperties) {
		try {
			fExecutor.execute(() -> deliverEvent(event, serviceProperties));
		} catch (RejectedExecutionException e) {
			// The session is over: nobody is left to tell
		}
	}

	private void deliverEvent(Object event, Dictionary<String, ?> serviceProperties) {
		List<Map.Entry<Object, Filter>> listeners;
		synchronized (fListeners) {
			listeners = new ArrayList<>(fListeners.entrySet());
		}
		for (Map.Entry<Object, Filter> entry : listeners) {
			Filter filter = entry.getValue();
			if (filter != null && serviceProperties != null && !filter.match(serviceProperties)) {
				continue;
			}
			Object listener = entry.getKey();
			for (Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(DsfServiceEventHandler.class) && method.getParameterCount() == 1
						&& method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.setAccessible(true); // the listener may be a non-public class
						method.invoke(listener, event);
					} catch (InvocationTargetException e) {
						logHandlerFailure(method, e.getCause());
					} catch (ReflectiveOperationException | RuntimeException e) {
						logHandlerFailure(method, e);
					}
				}
			}
		}
	}

	private static void logHandlerFailure(Method method, Throwable failure) {
		ILog.of(DsfSession.class).log(new Status(IStatus.ERROR, "org.eclipse.cdt.dsf", //$NON-NLS-1$
				"Event handler " + method + " failed", failure)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Makes {@code adapter} the session's model adapter of the type (what its contexts adapt to) */
	public void registerModelAdapter(Class<?> adapterType, Object adapter) {
		fModelAdapters.put(adapterType, adapter);
	}

	public void unregisterModelAdapter(Class<?> adapterType) {
		fModelAdapters.remove(adapterType);
	}

	/** The session's model adapter of the type, or null */
	public Object getModelAdapter(Class<?> adapterType) {
		return fModelAdapters.get(adapterType);
	}

	void registerService(IDsfService service) {
		fServices.add(service);
	}

	void unregisterService(IDsfService service) {
		fServices.remove(service);
	}

	<V> V getService(Class<V> serviceClass) {
		// Services live in this list, not in OSGi's service registry as in CDT; the first
		// registered match is returned.
		for (IDsfService service : fServices) {
			if (serviceClass.isInstance(service)) {
				return serviceClass.cast(service);
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "DsfSession[" + fId + ", " + fOwnerId + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
