// Stand-in for Eclipse CDT: the default DSF executor
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A DSF executor running its tasks on one daemon thread; exceptions thrown by tasks are logged.
 */
public class DefaultDsfExecutor extends ScheduledThreadPoolExecutor implements DsfExecutor {

	public DefaultDsfExecutor(String name) {
		super(1);
		setThreadFactory(runnable -> {
			Thread thread = new Thread(runnable, name);
			thread.setDaemon(true);
			return thread;
		});
	}

	@Override
	protected void afterExecute(Runnable runnable, Throwable throwable) {
		super.afterExecute(runnable, throwable);
		Throwable failure = throwable;
		if (failure == null && runnable instanceof Future<?> future && future.isDone()) {
			try {
				future.get();
			} catch (ExecutionException e) {
				failure = e.getCause();
			} catch (CancellationException | InterruptedException e) {
				// Not a failure of the task
			}
		}
		if (failure != null) {
			ILog.of(DefaultDsfExecutor.class).log(new Status(IStatus.ERROR, "org.eclipse.cdt.dsf", //$NON-NLS-1$
					"Uncaught exception in DSF executor thread " + Thread.currentThread().getName(), failure)); //$NON-NLS-1$
		}
	}
}
