// Stand-in for Eclipse CDT: the GDB command control service
package org.eclipse.cdt.dsf.gdb.service.command;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IMemory.IMemoryDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IResumedDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl.ISuspendedDMEvent;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.debug.service.command.ICommandResult;
import org.eclipse.cdt.dsf.debug.service.command.ICommandToken;
import org.eclipse.cdt.dsf.gdb.launching.GDBProcess;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.debug.core.DebugException;

/**
 * The command control of an emulated GDB connected to an emulated target. Each queued command is
 * echoed as "(gdb) command" to System.out and to the GDB process's output, then acted on: a
 * command containing "reset halt" or "reset init" halts the target (ISuspendedDMEvent),
 * "continue", "c" or a plain "monitor reset" runs it (IResumedDMEvent). Every command succeeds
 * with an {@link MIInfo}.
 */
public class GDBControl extends AbstractDsfService implements IGDBControl {

	private final ControlDMContext fContext;

	private volatile GDBProcess fCLIProcess;

	public GDBControl(DsfSession session) {
		super(session);
		fContext = new ControlDMContext(session.getId());
	}

	/** The GDB process of the launch, which shows the commands and ends with this service */
	public void setCLIProcess(GDBProcess process) {
		fCLIProcess = process;
	}

	/** The target: a debugger connection that is also the memory space and the executing target */
	@Override
	public ICommandControlDMContext getContext() {
		return fContext;
	}

	@Override
	public void completeInitialization(RequestMonitorWithProgress rm) {
		if (!rm.isCanceled()) {
			getSession().dispatchEvent((ISuspendedDMEvent) () -> fContext, null);
		}
		rm.done();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <V extends ICommandResult> ICommandToken queueCommand(ICommand<V> command, DataRequestMonitor<V> rm) {
		String operation = (command instanceof CLICommand<?> cli ? cli.getOperation() : command.toString()).trim();
		System.out.println("(gdb) " + operation); //$NON-NLS-1$
		GDBProcess process = fCLIProcess;
		if (process != null) {
			process.appendOutput("(gdb) " + operation + System.lineSeparator()); //$NON-NLS-1$
		}
		if (operation.contains("reset halt") || operation.contains("reset init")) { //$NON-NLS-1$ //$NON-NLS-2$
			getSession().dispatchEvent((ISuspendedDMEvent) () -> fContext, null);
		} else if (operation.equals("continue") || operation.equals("c") || operation.equals("monitor reset")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			getSession().dispatchEvent((IResumedDMEvent) () -> fContext, null);
		}
		// Completes at once and always succeeds, unlike CDT, which completes when GDB replies.
		rm.setData((V) new MIInfo());
		rm.done();
		return () -> command;
	}

	/** Dispatches ICommandControlShutdownDMEvent and ends the GDB process before unregistering. */
	@Override
	public void shutdown(RequestMonitor rm) {
		getSession().dispatchEvent((ICommandControlShutdownDMEvent) () -> fContext, null);
		GDBProcess process = fCLIProcess;
		if (process != null) {
			try {
				process.terminate();
			} catch (DebugException e) {
				// The emulated process always terminates
			}
		}
		super.shutdown(rm);
	}

	/** The context of the session's target; adapts to the session's model adapters. */
	private static final class ControlDMContext extends PlatformObject
			implements ICommandControlDMContext, IMemoryDMContext, IExecutionDMContext {

		private final String fSessionId;

		ControlDMContext(String sessionId) {
			fSessionId = sessionId;
		}

		@Override
		public String getSessionId() {
			return fSessionId;
		}

		@Override
		public IDMContext[] getParents() {
			return new IDMContext[0];
		}

		@Override
		public <T> T getAdapter(Class<T> adapter) {
			DsfSession session = DsfSession.getSession(fSessionId);
			Object modelAdapter = session == null ? null : session.getModelAdapter(adapter);
			return adapter.isInstance(modelAdapter) ? adapter.cast(modelAdapter) : super.getAdapter(adapter);
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof ControlDMContext other && other.fSessionId.equals(fSessionId);
		}

		@Override
		public int hashCode() {
			return fSessionId.hashCode();
		}

		@Override
		public String toString() {
			return "gdb[" + fSessionId + "]"; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
