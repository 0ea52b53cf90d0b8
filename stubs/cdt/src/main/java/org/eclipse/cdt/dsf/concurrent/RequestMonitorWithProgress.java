// Stand-in for Eclipse CDT: the DSF request monitor with a progress monitor
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * A request monitor that reports progress; cancelling the progress monitor cancels the request.
 */
public class RequestMonitorWithProgress extends RequestMonitor {

	private final IProgressMonitor fProgressMonitor;

	public RequestMonitorWithProgress(Executor executor, IProgressMonitor progressMonitor) {
		super(executor, null);
		fProgressMonitor = progressMonitor == null ? new NullProgressMonitor() : progressMonitor;
	}

	public IProgressMonitor getProgressMonitor() {
		return fProgressMonitor;
	}

	@Override
	public boolean isCanceled() {
		return super.isCanceled() || fProgressMonitor.isCanceled();
	}
}
