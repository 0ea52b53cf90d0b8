/*
 * Sends a list of CLI commands to the GDB control of a DSF session, one at a time on the session's
 * executor, and reports the outcome on the debug command request. Subclasses change the sequence
 * by overriding getCommands. The chain stops at the first command that fails.
 */
package fr.ac6.mcu.debug.commands;

import fr.ac6.mcu.debug.MCUDebugPlugin;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.commands.IDebugCommandRequest;
import org.eclipse.debug.core.commands.IEnabledStateRequest;

/**
 * Resets the target of a DSF session: the commands are sent, one after the other, to the
 * session's debugger control.
 */
public class DsfResetHandler implements IResetHandler {

	protected final DsfSession fSession;
	protected final ILaunch fLaunch;

	public DsfResetHandler(DsfSession session, ILaunch launch) {
		fSession = session;
		fLaunch = launch;
	}

	/**
	 * The commands given to the debugger control, in order.
	 */
	protected String[] getCommands() {
		return new String[] { "monitor reset halt" }; //$NON-NLS-1$
	}

	@Override
	public void canExecute(IEnabledStateRequest request) {
		// The command is enabled only while the DSF session is still active and the launch has not
		// terminated.
		request.setEnabled(DsfSession.isSessionActive(fSession.getId()) && !fLaunch.isTerminated());
		request.done();
	}

	@Override
	public boolean execute(IDebugCommandRequest request) {
		// When the session has already ended, the request is completed at once and false is
		// returned.
		if (!DsfSession.isSessionActive(fSession.getId())) {
			request.done();
			return false;
		}
		// DSF services are used on the session executor, so the lookup and the commands run there.
		// true is returned before any command completes, and request.done is called later from the
		// completion chain.
		fSession.getExecutor().execute(() -> {
			DsfServicesTracker tracker = new DsfServicesTracker(MCUDebugPlugin.getBundleContext(), fSession.getId());
			IGDBControl control = tracker.getService(IGDBControl.class);
			tracker.dispose();
			if (control == null) {
				request.setStatus(new Status(IStatus.ERROR, MCUDebugPlugin.PLUGIN_ID, "No debugger control in the session")); //$NON-NLS-1$
				request.done();
			} else {
				queueCommand(control, 0, request);
			}
		});
		return true;
	}

	private void queueCommand(IGDBControl control, int index, IDebugCommandRequest request) {
		control.queueCommand(new CLICommand<MIInfo>(control.getContext(), getCommands()[index]),
				new DataRequestMonitor<MIInfo>(fSession.getExecutor(), null) {
					@Override
					protected void handleCompleted() {
						// Moves to the next index only after a success while commands remain. With
						// the restart list, index 0 succeeding queues "continue". After the last
						// command, or on any failure, the request takes that command's status.
						// getCommands is called again at each step, so it must return the same
						// list every time.
						if (isSuccess() && index + 1 < getCommands().length) {
							queueCommand(control, index + 1, request);
						} else {
							request.setStatus(getStatus());
							request.done();
						}
					}
				});
	}
}
