// Stand-in for Eclipse CDT: the sequence starting the services of a GDB launch
package org.eclipse.cdt.dsf.gdb.launching;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.debug.service.IDsfDebugServicesFactory;
import org.eclipse.cdt.dsf.debug.service.IMemory;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.service.IDsfService;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Creates, through the launch's service factory, and starts the GDB control, the run control and
 * the memory service of the session; rolling back shuts the started ones down.
 */
public class ServicesLaunchSequence extends Sequence {

	private final DsfSession fSession;

	private final GdbLaunch fLaunch;

	public ServicesLaunchSequence(DsfSession session, GdbLaunch launch, IProgressMonitor pm) {
		super(session.getExecutor(), pm, "Initializing debugger services", //$NON-NLS-1$
				"Aborting debugger services initialization"); //$NON-NLS-1$
		fSession = session;
		fLaunch = launch;
	}

	@Override
	public Step[] getSteps() {
		return new Step[] { serviceStep(IGDBControl.class), serviceStep(IRunControl.class), serviceStep(IMemory.class) };
	}

	private Step serviceStep(final Class<? extends IDsfService> type) {
		return new Step() {
			private IDsfService fService;

			@Override
			public void execute(RequestMonitor rm) {
				IDsfDebugServicesFactory factory = fLaunch.getServiceFactory();
				fService = factory == null ? null
						: factory.createService(type, fSession, fLaunch.getLaunchConfiguration());
				if (fService == null) {
					rm.setStatus(new Status(IStatus.ERROR, "org.eclipse.cdt.dsf.gdb", //$NON-NLS-1$
							"No " + type.getSimpleName() + " service from the services factory")); //$NON-NLS-1$ //$NON-NLS-2$
					rm.done();
				} else {
					fService.initialize(rm);
				}
			}

			@Override
			public void rollBack(RequestMonitor rm) {
				if (fService != null) {
					fService.shutdown(rm);
				} else {
					rm.done();
				}
			}
		};
	}
}
