package fr.ac6.mcu.debug.ui.views.periphRegisterView;

import fr.ac6.mcu.debug.MCUDebugPlugin;
import fr.ac6.mcu.debug.launching.IMxUGdbLaunch;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.debug.service.IMemory;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.utils.Addr32;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.MemoryByte;

/**
 * Follows the DSF sessions of MCU debug launches (launches that are an {@link IMxUGdbLaunch}) for
 * the register views: a suspended target calls the suspend listeners, an ended session the
 * terminate listeners. Listeners are called one at a time on a thread of this object, neither the
 * UI thread nor the session executor (they read target memory through the executor).
 *
 * Also gives the register views access to the target memory of the current MCU session.
 */
public class GDBEventListener implements GDBInterface {

	/**
	 * These are copy-on-write lists, so the notifier thread can iterate them while views add
	 * listeners.
	 */
	private final List<IGDBInterfaceSuspendListener> suspendListeners = new CopyOnWriteArrayList<>();
	private final List<IGDBInterfaceTerminateListener> terminateListeners = new CopyOnWriteArrayList<>();
	/** The service event handler registered on each followed session, by session id. */
	private final Map<String, SessionEventHandler> handlers = new ConcurrentHashMap<>();
	/** Followed sessions seen to belong to an MCU launch. */
	private final Set<String> mcuSessions = ConcurrentHashMap.newKeySet();
	/**
	 * A single thread runs listeners one at a time, in event order. It is a daemon thread, so it
	 * does not keep the JVM running.
	 */
	private final ExecutorService notifier = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "MCU register views events");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * The method references are stored once, because each evaluation of a method reference makes a
	 * new object. The removal in dispose needs the same instances that were added.
	 */
	private final DsfSession.SessionStartedListener startedListener = this::follow;
	private final DsfSession.SessionEndedListener endedListener = this::sessionEnded;

	public GDBEventListener() {
		DsfSession.addSessionStartedListener(startedListener);
		DsfSession.addSessionEndedListener(endedListener);
		// Sessions that started before this object existed are followed too. putIfAbsent in follow
		// prevents a second handler if the started listener also reports one of them.
		for (DsfSession session : DsfSession.getActiveSessions())
			follow(session);
	}

	@Override
	public void addSuspendListener(IGDBInterfaceSuspendListener listener) {
		suspendListeners.add(listener);
	}

	@Override
	public void addterminateListener(IGDBInterfaceTerminateListener listener) {
		terminateListeners.add(listener);
	}

	@Override
	public void dispose() {
		DsfSession.removeSessionStartedListener(startedListener);
		DsfSession.removeSessionEndedListener(endedListener);
		for (SessionEventHandler handler : handlers.values()) {
			try {
				// The handler is removed on the session's executor, where DSF session calls must
				// run.
				handler.session.getExecutor().execute(() -> handler.session.removeServiceEventListener(handler));
			} catch (RejectedExecutionException e) {
				// the session is shut down
			}
		}
		handlers.clear();
		suspendListeners.clear();
		terminateListeners.clear();
		notifier.shutdown();
	}

	/**
	 * Registers a service event handler on the session. Whether it is an MCU session is checked
	 * when its events come: its launch is not known yet when the session starts.
	 */
	private void follow(DsfSession session) {
		SessionEventHandler handler = new SessionEventHandler(session);
		// Only the first follow of a session id registers a handler.
		if (handlers.putIfAbsent(session.getId(), handler) == null) {
			try {
				session.getExecutor().execute(() -> session.addServiceEventListener(handler, null));
			} catch (RejectedExecutionException e) {
				// When the executor is already shut down, the handler is forgotten, so a later
				// follow of the same id can try again.
				handlers.remove(session.getId());
			}
		}
	}

	private void sessionEnded(DsfSession session) {
		// Terminate listeners fire only for a session this object followed that is also an MCU
		// session. That is either one already seen suspended as MCU, or one whose launch is still
		// listed.
		if (handlers.remove(session.getId()) != null && (mcuSessions.remove(session.getId()) || isMcuSession(session))) {
			dispatch(() -> terminateListeners.forEach(IGDBInterfaceTerminateListener::gdbTerminateListener));
		}
	}

	private void dispatch(Runnable runnable) {
		try {
			// After dispose the notifier rejects new work, and the event is dropped.
			notifier.execute(runnable);
		} catch (RejectedExecutionException e) {
			// disposed
		}
	}

	/**
	 * The service event listener registered on one session.
	 */
	public class SessionEventHandler {
		private final DsfSession session;

		SessionEventHandler(DsfSession session) {
			this.session = session;
		}

		/**
		 * DSF delivers the session's suspended events to this annotated public method of the
		 * registered handler, on the session executor.
		 */
		@DsfServiceEventHandler
		public void eventDispatched(IRunControl.ISuspendedDMEvent event) {
			// The first positive match is cached, so later suspends skip the scan over all
			// launches.
			if (mcuSessions.contains(session.getId()) || isMcuSession(session)) {
				mcuSessions.add(session.getId());
				GDBEventListener.this.dispatch(() -> suspendListeners.forEach(IGDBInterfaceSuspendListener::gdbSuspendListener));
			}
		}
	}

	private static boolean isMcuSession(DsfSession session) {
		// Compares by session id against every IMxUGdbLaunch. A launch with no session yet never
		// matches.
		for (ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
			if (launch instanceof IMxUGdbLaunch) {
				DsfSession launchSession = ((IMxUGdbLaunch) launch).getSession();
				if (launchSession != null && launchSession.getId().equals(session.getId()))
					return true;
			}
		}
		return false;
	}

	/**
	 * @return the active session of the most recent MCU launch, null when there is none
	 */
	private static DsfSession getMcuSession() {
		DsfSession[] active = DsfSession.getActiveSessions();
		ILaunch[] launches = DebugPlugin.getDefault().getLaunchManager().getLaunches();
		// The search runs from the end of the launch list. A launch whose session is no longer
		// active is passed over in favour of an older one.
		for (int i = launches.length - 1; i >= 0; i--) {
			if (launches[i] instanceof IMxUGdbLaunch) {
				DsfSession session = ((IMxUGdbLaunch) launches[i]).getSession();
				for (DsfSession a : active) {
					if (session != null && a.getId().equals(session.getId()))
						return a;
				}
			}
		}
		return null;
	}

	/**
	 * A memory service call made on the session executor.
	 */
	private interface MemoryRequest<V> {
		void run(IMemory memory, IMemory.IMemoryDMContext context, DataRequestMonitor<V> rm);
	}

	/**
	 * Runs the request on the executor of the current MCU session and waits for its result. Must not
	 * be called on that executor.
	 *
	 * @return the result; null when there is no MCU session
	 * @throws Exception when the request fails
	 */
	private static <V> V queryMemory(MemoryRequest<V> request) throws Exception {
		DsfSession session = getMcuSession();
		if (session == null)
			return null;
		Query<V> query = new Query<V>() {
			@Override
			protected void execute(DataRequestMonitor<V> rm) {
				// The services are fetched inside the query, on the session executor, and the
				// tracker is released before the request runs.
				DsfServicesTracker tracker = new DsfServicesTracker(MCUDebugPlugin.getBundleContext(), session.getId());
				IMemory memory = tracker.getService(IMemory.class);
				IGDBControl control = tracker.getService(IGDBControl.class);
				tracker.dispose();
				if (memory == null || control == null) {
					rm.setStatus(new Status(IStatus.ERROR, MCUDebugPlugin.PLUGIN_ID, "No memory service in session " + session.getId()));
					rm.done();
					return;
				}
				// The GDB control's context is used as the memory context for the request.
				request.run(memory, (IMemory.IMemoryDMContext) control.getContext(), rm);
			}
		};
		session.getExecutor().execute(query);
		// get() blocks until the request monitor is done. An error status set on the monitor comes
		// back as an exception from get().
		return query.get();
	}

	private static int byteCount(int bitSize) {
		// Rounds up to whole bytes, with at least one. Examples: 32 bits give 4, 12 bits give 2, 0
		// bits give 1.
		return Math.max(1, (bitSize + 7) / 8);
	}

	/**
	 * Reads a little-endian value from the target of the current MCU session.
	 *
	 * @param address the target address
	 * @param bitSize the width of the value in bits
	 * @return the value, -1 when there is no MCU session or the read failed
	 */
	public static long readMemory(long address, int bitSize) {
		int count = byteCount(bitSize);
		try {
			// Reads count units of one byte each, at offset 0 from the address.
			MemoryByte[] bytes = queryMemory((IMemory memory, IMemory.IMemoryDMContext context,
					DataRequestMonitor<MemoryByte[]> rm) -> memory.getMemory(context, new Addr32(address), 0, 1, count, rm));
			// A short read is treated as a failure, not padded.
			if (bytes == null || bytes.length < count)
				return -1;
			long value = 0;
			// Byte 0 is the least significant. Example: 78 56 34 12 gives 0x12345678. The & 0xFF
			// stops sign extension of negative bytes.
			for (int i = 0; i < count; i++)
				value |= (bytes[i].getValue() & 0xFFL) << (8 * i);
			return value;
		} catch (Exception e) {
			// Any failure returns the same -1 as having no MCU session.
			return -1;
		}
	}

	/**
	 * Writes a little-endian value to the target of the current MCU session; nothing is done when
	 * there is no MCU session.
	 *
	 * @param address the target address
	 * @param bitSize the width of the value in bits
	 * @param value   the value
	 */
	public static void writeMemory(long address, int bitSize, long value) {
		int count = byteCount(bitSize);
		byte[] buffer = new byte[count];
		// Example: 0x12345678 over 4 bytes gives the buffer 78 56 34 12.
		for (int i = 0; i < count; i++)
			buffer[i] = (byte) (value >>> (8 * i));
		try {
			queryMemory((IMemory memory, IMemory.IMemoryDMContext context, DataRequestMonitor<Object> rm)
					-> memory.setMemory(context, new Addr32(address), 0, 1, count, buffer, rm));
		} catch (Exception e) {
			// A write failure is only logged, so the caller goes on holding the value it meant to
			// write.
			MCUDebugPlugin.log(new Status(IStatus.ERROR, MCUDebugPlugin.PLUGIN_ID,
					"Cannot write " + Utils.longtoHexString(address, 32), e));
		}
	}
}
