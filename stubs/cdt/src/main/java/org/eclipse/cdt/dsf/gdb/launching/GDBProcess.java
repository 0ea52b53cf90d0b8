// Stand-in for Eclipse CDT: the GDB process of a launch
package org.eclipse.cdt.dsf.gdb.launching;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.IStreamListener;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamMonitor;
import org.eclipse.debug.core.model.IStreamsProxy;

/**
 * The emulated GDB of a launch, shown as one of its processes (no operating-system process): its
 * output is the text appended by the GDB control. Terminating it fires a TERMINATE debug event.
 */
public class GDBProcess extends PlatformObject implements IProcess {

	private final ILaunch fLaunch;

	private final String fLabel;

	private final Map<String, String> fAttributes = new HashMap<>();

	private final StreamMonitor fOutput = new StreamMonitor();

	private final StreamMonitor fError = new StreamMonitor();

	private volatile boolean fTerminated;

	public GDBProcess(ILaunch launch, String label) {
		fLaunch = launch;
		fLabel = label;
	}

	/** Adds text to the process's output and tells the output's listeners */
	public void appendOutput(String text) {
		fOutput.append(text);
	}

	@Override
	public String getLabel() {
		return fLabel;
	}

	@Override
	public ILaunch getLaunch() {
		return fLaunch;
	}

	@Override
	public IStreamsProxy getStreamsProxy() {
		return new IStreamsProxy() {
			@Override
			public IStreamMonitor getOutputStreamMonitor() {
				return fOutput;
			}

			@Override
			public IStreamMonitor getErrorStreamMonitor() {
				return fError;
			}

			@Override
			public void write(String input) {
				// The emulated GDB takes its commands from the GDB control only
			}
		};
	}

	@Override
	public synchronized void setAttribute(String key, String value) {
		fAttributes.put(key, value);
	}

	@Override
	public synchronized String getAttribute(String key) {
		return fAttributes.get(key);
	}

	@Override
	public int getExitValue() throws DebugException {
		if (!fTerminated) {
			throw new DebugException(new Status(IStatus.ERROR, "org.eclipse.cdt.dsf.gdb", //$NON-NLS-1$
					DebugException.TARGET_REQUEST_FAILED, "GDB has not terminated", null)); //$NON-NLS-1$
		}
		// This always gives 0 once terminated; in CDT the exit value comes from the
		// operating-system process running GDB.
		return 0;
	}

	@Override
	public boolean canTerminate() {
		return !fTerminated;
	}

	@Override
	public boolean isTerminated() {
		return fTerminated;
	}

	@Override
	public void terminate() throws DebugException {
		synchronized (this) {
			if (fTerminated) {
				return;
			}
			fTerminated = true;
		}
		DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] { new DebugEvent(this, DebugEvent.TERMINATE) });
	}

	/** A stream whose contents are kept */
	private static final class StreamMonitor implements IStreamMonitor {

		private final StringBuilder fContents = new StringBuilder();

		private final List<IStreamListener> fListeners = new CopyOnWriteArrayList<>();

		void append(String text) {
			synchronized (fContents) {
				fContents.append(text);
			}
			for (IStreamListener listener : fListeners) {
				listener.streamAppended(text, this);
			}
		}

		@Override
		public void addListener(IStreamListener listener) {
			fListeners.add(listener);
		}

		@Override
		public String getContents() {
			synchronized (fContents) {
				return fContents.toString();
			}
		}

		@Override
		public void removeListener(IStreamListener listener) {
			fListeners.remove(listener);
		}
	}
}
