// Stand-in for Eclipse CDT: the launch of a GDB debug session
package org.eclipse.cdt.dsf.gdb.launching;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.DefaultDsfExecutor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IDsfDebugServicesFactory;
import org.eclipse.cdt.dsf.debug.service.IMemory;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.gdb.service.command.GDBControl;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.service.IDsfService;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.ISourceLocator;

/**
 * A launch owning a DSF session (owner "org.eclipse.cdt.dsf.gdb") on its own executor. The
 * session's model adapter for ILaunch is the launch. Once all its processes have terminated the
 * launch shuts its session down.
 */
public class GdbLaunch extends Launch {

	private static final String GDB_DEBUG_MODEL_ID = "org.eclipse.cdt.dsf.gdb"; //$NON-NLS-1$

	private DefaultDsfExecutor fExecutor;

	private DsfSession fSession;

	private IDsfDebugServicesFactory fServiceFactory;

	private IGDBControl fCommandControl;

	private boolean fShutdownStarted;

	public GdbLaunch(ILaunchConfiguration launchConfiguration, String mode, ISourceLocator locator) {
		super(launchConfiguration, mode, locator);
	}

	/** Starts the launch's session on a new executor */
	public void initialize() throws CoreException {
		fExecutor = new DefaultDsfExecutor(GDB_DEBUG_MODEL_ID);
		fSession = DsfSession.startSession(fExecutor, GDB_DEBUG_MODEL_ID);
		fSession.registerModelAdapter(ILaunch.class, this);
	}

	/** The session, null before {@link #initialize()} */
	public DsfSession getSession() {
		return fSession;
	}

	public void setServiceFactory(IDsfDebugServicesFactory factory) {
		fServiceFactory = factory;
	}

	public IDsfDebugServicesFactory getServiceFactory() {
		return fServiceFactory;
	}

	/** Finds the session's GDB control, started by the services sequence */
	public void initializeControl() throws CoreException {
		// This stub looks the control up once, on the calling thread, and fails when there is
		// none; CDT's launch instead sets up its services tracker on the session executor and
		// waits for that to finish.
		DsfServicesTracker tracker = new DsfServicesTracker(null, fSession.getId());
		fCommandControl = tracker.getService(IGDBControl.class);
		tracker.dispose();
		if (fCommandControl == null) {
			throw new CoreException(new Status(IStatus.ERROR, GDB_DEBUG_MODEL_ID, "GDB control service not started")); //$NON-NLS-1$
		}
	}

	/** Adds the GDB process to the launch; it shows the commands sent to GDB. */
	public IProcess addCLIProcess(String label) throws CoreException {
		if (fCommandControl == null) {
			throw new CoreException(new Status(IStatus.ERROR, GDB_DEBUG_MODEL_ID, "GDB control not initialized")); //$NON-NLS-1$
		}
		GDBProcess process = new GDBProcess(this, label);
		addProcess(process);
		if (fCommandControl instanceof GDBControl control) {
			control.setCLIProcess(process);
		}
		return process;
	}

	/**
	 * On the executor, shuts the memory, run control and command control services down, ends the
	 * session, completes {@code rm}, then stops the executor. A second call just completes
	 * {@code rm}.
	 */
	public void shutdownSession(final RequestMonitor rm) {
		synchronized (this) {
			if (fSession == null || fShutdownStarted) {
				rm.done();
				return;
			}
			fShutdownStarted = true;
		}
		try {
			fExecutor.execute(() -> {
				DsfServicesTracker tracker = new DsfServicesTracker(null, fSession.getId());
				List<IDsfService> services = new ArrayList<>();
				for (Class<? extends IDsfService> type : List.of(IMemory.class, IRunControl.class, ICommandControlService.class)) {
					IDsfService service = tracker.getService(type);
					if (service != null) {
						services.add(service);
					}
				}
				tracker.dispose();
				shutdownServices(services.iterator(), rm);
			});
		} catch (RejectedExecutionException e) {
			rm.done();
		}
	}

	private void shutdownServices(final Iterator<IDsfService> services, final RequestMonitor rm) {
		if (services.hasNext()) {
			services.next().shutdown(new RequestMonitor(fExecutor, null) {
				@Override
				protected void handleCompleted() {
					shutdownServices(services, rm);
				}
			});
			return;
		}
		DsfSession.endSession(fSession);
		rm.done();
		fExecutor.shutdown();
	}

	/** Also shuts the session down: the launch is over. */
	@Override
	protected void fireTerminate() {
		super.fireTerminate();
		shutdownSession(new RequestMonitor(ImmediateExecutor.getInstance(), null));
	}
}
