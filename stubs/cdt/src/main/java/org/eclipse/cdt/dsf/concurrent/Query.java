// Stand-in for Eclipse CDT: the DSF query
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.core.runtime.CoreException;

/**
 * Turns an asynchronous request into a {@link Future}: submit the query to the session executor,
 * then wait with {@link #get()} from another thread. {@link #execute(DataRequestMonitor)} must
 * complete the given monitor; a failed monitor makes get() throw an {@link ExecutionException}
 * around a {@link CoreException} with its status, a cancelled one a CancellationException.
 */
public abstract class Query<V> implements Runnable, Future<V> {

	private final CompletableFuture<V> fFuture = new CompletableFuture<>();

	private DataRequestMonitor<V> fRequestMonitor;

	/** Starts the request; called on the executor */
	protected abstract void execute(DataRequestMonitor<V> rm);

	@Override
	public void run() {
		synchronized (this) {
			if (fRequestMonitor != null || fFuture.isDone()) {
				return;
			}
			fRequestMonitor = new DataRequestMonitor<>(ImmediateExecutor.getInstance(), null) {
				@Override
				protected void handleCompleted() {
					if (isCanceled()) {
						fFuture.cancel(false);
					} else if (isSuccess()) {
						fFuture.complete(getData());
					} else {
						fFuture.completeExceptionally(new CoreException(getStatus()));
					}
				}
			};
		}
		try {
			execute(fRequestMonitor);
		} catch (RuntimeException | Error e) {
			fFuture.completeExceptionally(e);
		}
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		synchronized (this) {
			if (fRequestMonitor != null) {
				fRequestMonitor.cancel();
			}
		}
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
	public V get() throws InterruptedException, ExecutionException {
		return fFuture.get();
	}

	@Override
	public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return fFuture.get(timeout, unit);
	}
}
