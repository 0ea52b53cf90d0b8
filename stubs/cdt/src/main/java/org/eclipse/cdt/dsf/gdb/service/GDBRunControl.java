// Stand-in for Eclipse CDT: the GDB run control service
package org.eclipse.cdt.dsf.gdb.service;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;

/**
 * Follows the emulated target's state from the session's suspended and resumed events.
 */
public class GDBRunControl extends AbstractDsfService implements IRunControl {

	private boolean fSuspended;

	public GDBRunControl(DsfSession session) {
		super(session);
	}

	@Override
	public void initialize(RequestMonitor rm) {
		getSession().addServiceEventListener(this, null);
		super.initialize(rm);
	}

	@Override
	public void shutdown(RequestMonitor rm) {
		getSession().removeServiceEventListener(this);
		super.shutdown(rm);
	}

	@DsfServiceEventHandler
	public void eventDispatched(ISuspendedDMEvent event) {
		fSuspended = true;
	}

	@DsfServiceEventHandler
	public void eventDispatched(IResumedDMEvent event) {
		fSuspended = false;
	}

	@Override
	public boolean isSuspended(IExecutionDMContext context) {
		// This stub ignores the context, reporting one flag for the whole target; CDT tracks each
		// execution context separately.
		return fSuspended;
	}
}
