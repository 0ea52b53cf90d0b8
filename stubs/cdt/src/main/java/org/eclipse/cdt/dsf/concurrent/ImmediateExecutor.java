// Stand-in for Eclipse CDT: the DSF immediate executor
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

/**
 * Runs each task at once in the calling thread.
 */
public class ImmediateExecutor implements Executor {

	private static final ImmediateExecutor INSTANCE = new ImmediateExecutor();

	private ImmediateExecutor() {
	}

	public static Executor getInstance() {
		return INSTANCE;
	}

	@Override
	public void execute(Runnable command) {
		command.run();
	}
}
