// Stand-in for Eclipse CDT: the DSF request monitor
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Completion callback of an asynchronous request. The request sets a status (OK by default) and
 * calls {@link #done()} once; the handlers then run on the monitor's executor:
 * {@link #handleCompleted()} calls {@link #handleSuccess()} or {@link #handleFailure()}. By default
 * a parent monitor is completed with this monitor's outcome.
 */
public class RequestMonitor {

	private final Executor fExecutor;

	private final RequestMonitor fParent;

	private IStatus fStatus = Status.OK_STATUS;

	private boolean fCanceled;

	private boolean fDone;

	/**
	 * @param executor the executor the handlers run on
	 * @param parent   the monitor completed by the default handlers, or null
	 */
	public RequestMonitor(Executor executor, RequestMonitor parent) {
		fExecutor = executor;
		fParent = parent;
	}

	public synchronized void setStatus(IStatus status) {
		fStatus = status;
	}

	public synchronized IStatus getStatus() {
		return fStatus;
	}

	/** Whether the request neither failed nor was cancelled */
	public boolean isSuccess() {
		return !isCanceled() && getStatus().getSeverity() <= IStatus.INFO;
	}

	/** Asks the request to stop; it still calls done() */
	public synchronized void cancel() {
		fCanceled = true;
	}

	/** Whether this monitor or its parent was cancelled */
	public boolean isCanceled() {
		synchronized (this) {
			if (fCanceled) {
				return true;
			}
		}
		return fParent != null && fParent.isCanceled();
	}

	/**
	 * Marks the request complete and runs the handlers on the executor.
	 *
	 * @throws IllegalStateException when called a second time
	 */
	public void done() {
		synchronized (this) {
			if (fDone) {
				throw new IllegalStateException("RequestMonitor: " + this + ", done() method called more than once"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			fDone = true;
		}
		try {
			fExecutor.execute(this::handleCompleted);
		} catch (RejectedExecutionException e) {
			ILog.of(RequestMonitor.class).log(new Status(IStatus.WARNING, "org.eclipse.cdt.dsf", //$NON-NLS-1$
					"Request monitor " + this + " completed after its executor was shut down", e)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	protected void handleCompleted() {
		if (isSuccess()) {
			handleSuccess();
		} else {
			handleFailure();
		}
	}

	/** Completes the parent monitor, if any */
	protected void handleSuccess() {
		if (fParent != null) {
			fParent.done();
		}
	}

	/** Passes the status (and a cancel) on to the parent monitor and completes it, if any */
	protected void handleFailure() {
		if (fParent != null) {
			if (isCanceled()) {
				fParent.cancel();
			}
			fParent.setStatus(getStatus());
			fParent.done();
		}
	}
}
