// Stand-in for Eclipse CDT: the DSF sequence of asynchronous steps
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

/**
 * Runs its steps one after the other on the executor, each step completing its request monitor
 * before the next starts. When a step fails, or the progress monitor (or {@link #cancel(boolean)})
 * cancels the sequence, the steps already done are rolled back in reverse order. As a
 * {@link Future}: get() returns null on success, throws an {@link ExecutionException} around a
 * {@link CoreException} with the failed step's status, or a CancellationException when cancelled.
 */
public abstract class Sequence implements Runnable, Future<Object> {

	/** One step of a sequence; both methods must complete their monitor. */
	public static class Step {
		public void execute(RequestMonitor rm) {
			rm.done();
		}

		public void rollBack(RequestMonitor rm) {
			rm.done();
		}
	}

	private final DsfExecutor fExecutor;

	private final IProgressMonitor fProgressMonitor;

	private final String fTaskName;

	private final String fRollbackTaskName;

	private final CompletableFuture<Object> fFuture = new CompletableFuture<>();

	private volatile boolean fCancelRequested;

	private Step[] fSteps;

	public Sequence(DsfExecutor executor, IProgressMonitor pm, String taskName, String rollbackTaskName) {
		fExecutor = executor;
		fProgressMonitor = pm == null ? new NullProgressMonitor() : pm;
		fTaskName = taskName;
		fRollbackTaskName = rollbackTaskName;
	}

	/** The steps; called once, when the sequence starts */
	public abstract Step[] getSteps();

	@Override
	public void run() {
		if (fSteps != null || fFuture.isDone()) {
			return;
		}
		fSteps = getSteps();
		fProgressMonitor.beginTask(fTaskName, fSteps.length);
		executeStep(0);
	}

	private void executeStep(final int index) {
		if (fCancelRequested || fProgressMonitor.isCanceled()) {
			rollBackFrom(index - 1, null);
			return;
		}
		if (index == fSteps.length) {
			fProgressMonitor.done();
			fFuture.complete(null);
			return;
		}
		try {
			fSteps[index].execute(new RequestMonitor(fExecutor, null) {
				@Override
				protected void handleSuccess() {
					fProgressMonitor.worked(1);
					executeStep(index + 1);
				}

				@Override
				protected void handleFailure() {
					rollBackFrom(index - 1, isCanceled() ? null : getStatus());
				}
			});
		} catch (RuntimeException e) {
			rollBackFrom(index - 1, new Status(IStatus.ERROR, "org.eclipse.cdt.dsf", "Step failed: " + e, e)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Rolls back the steps from {@code index} down to the first, then ends the sequence.
	 *
	 * @param failure the status of the failed step, or null when the sequence was cancelled
	 */
	private void rollBackFrom(final int index, final IStatus failure) {
		if (index < 0) {
			fProgressMonitor.done();
			if (failure == null) {
				fFuture.cancel(false);
			} else {
				fFuture.completeExceptionally(new CoreException(failure));
			}
			return;
		}
		fProgressMonitor.subTask(fRollbackTaskName);
		RequestMonitor next = new RequestMonitor(fExecutor, null) {
			@Override
			protected void handleCompleted() {
				rollBackFrom(index - 1, failure);
			}
		};
		try {
			fSteps[index].rollBack(next);
		} catch (RuntimeException e) {
			rollBackFrom(index - 1, failure);
		}
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		fCancelRequested = true;
		return fFuture.cancel(mayInterruptIfRunning);
	}

	@Override
	public boolean isCancelled() {
		return fFuture.isCancelled();
	}

	@Override
	public boolean isDone() {
		return fFuture.isDone();
	}

	@Override
	public Object get() throws InterruptedException, ExecutionException {
		return fFuture.get();
	}

	@Override
	public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return fFuture.get(timeout, unit);
	}
}
