// Stand-in for Eclipse CDT: the launch delegate of GDB hardware debugging (DSF)
package org.eclipse.cdt.debug.gdbjtag.core;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.launching.ServicesLaunchSequence;
import org.eclipse.cdt.dsf.gdb.service.GdbDebugServicesFactory;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;

/**
 * Launches a GDB hardware debugging session on the emulated GDB: the launch is a {@link GdbLaunch}
 * whose session gets the services of a {@link GdbDebugServicesFactory}. Only the debug mode starts
 * a session; other modes do nothing.
 */
public class GDBJtagDSFLaunchConfigurationDelegate extends LaunchConfigurationDelegate {

	private static final int ERR_PROGRAM_NOT_SPECIFIED = 100;

	private static final int ERR_PROGRAM_NOT_FOUND = 101;

	private static final int ERR_LAUNCH_FAILED = 102;

	public GDBJtagDSFLaunchConfigurationDelegate() {
	}

	/** Nothing to check or build before a launch of the emulated GDB */
	@Override
	public boolean preLaunchCheck(ILaunchConfiguration config, String mode, IProgressMonitor monitor)
			throws CoreException {
		// Always true and builds nothing, unlike CDT's delegate, whose pre-launch check may build
		// the project first.
		return true;
	}

	/** A new, initialized {@link GdbLaunch} with the configuration's source locator */
	@Override
	public ILaunch getLaunch(ILaunchConfiguration config, String mode) throws CoreException {
		GdbLaunch launch = new GdbLaunch(config, mode, null);
		launch.initialize();
		launch.setSourceLocator(getSourceLocator(config, launch.getSession()));
		return launch;
	}

	@Override
	public void launch(ILaunchConfiguration config, String mode, ILaunch launch, IProgressMonitor monitor)
			throws CoreException {
		if (ILaunchManager.DEBUG_MODE.equals(mode)) {
			IProgressMonitor progress = monitor == null ? new NullProgressMonitor() : monitor;
			progress.beginTask("Launching debugger session", 10); //$NON-NLS-1$
			try {
				launchDebugSession(config, launch, progress);
			} finally {
				progress.done();
			}
		}
	}

	/**
	 * Starts the session's services, adds the GDB process and completes the initialization (the
	 * target is then halted).
	 */
	protected void launchDebugSession(ILaunchConfiguration config, ILaunch l, IProgressMonitor monitor)
			throws CoreException {
		GdbLaunch launch = (GdbLaunch) l;
		DsfSession session = launch.getSession();
		boolean started = false;
		try {
			checkBinaryDetails(config);
			launch.setServiceFactory(new GdbDebugServicesFactory(getGDBVersion(config)));
			Sequence services = getServicesSequence(session, launch, monitor);
			session.getExecutor().execute(services);
			await(services);
			launch.initializeControl();
			launch.addCLIProcess("gdb"); //$NON-NLS-1$
			Query<Object> completion = new Query<>() {
				@Override
				protected void execute(DataRequestMonitor<Object> rm) {
					DsfServicesTracker tracker = new DsfServicesTracker(null, session.getId());
					IGDBControl control = tracker.getService(IGDBControl.class);
					tracker.dispose();
					control.completeInitialization(new RequestMonitorWithProgress(ImmediateExecutor.getInstance(), monitor) {
						@Override
						protected void handleCompleted() {
							if (isCanceled()) {
								rm.cancel();
							}
							rm.setStatus(getStatus());
							rm.done();
						}
					});
				}
			};
			session.getExecutor().execute(completion);
			await(completion);
			started = true;
		} finally {
			if (!started) {
				// Like CDT's cleanup: a failed launch leaves no session behind
				launch.shutdownSession(new RequestMonitor(ImmediateExecutor.getInstance(), null));
			}
		}
	}

	private void await(Future<?> future) throws CoreException {
		try {
			future.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			abort("Interrupted while launching the debug session", e, ERR_LAUNCH_FAILED); //$NON-NLS-1$
		} catch (ExecutionException e) {
			abort("Error in the debug session launch", e.getCause(), ERR_LAUNCH_FAILED); //$NON-NLS-1$
		} catch (CancellationException e) {
			abort("Debug session launch cancelled", e, ERR_LAUNCH_FAILED); //$NON-NLS-1$
		}
	}

	/** The sequence starting the session's services */
	protected Sequence getServicesSequence(DsfSession session, ILaunch launch, IProgressMonitor rm) {
		return new ServicesLaunchSequence(session, (GdbLaunch) launch, rm);
	}

	/** Throws a CoreException with an error status of {@link #getPluginID()} */
	protected void abort(String message, Throwable exception, int code) throws CoreException {
		throw new CoreException(new Status(IStatus.ERROR, getPluginID(), code, message, exception));
	}

	/**
	 * Checks that the program exists: {@code ATTR_PROGRAM_NAME}, relative to the project of
	 * {@code ATTR_PROJECT_NAME} unless absolute.
	 */
	@SuppressWarnings("deprecation")
	protected void checkBinaryDetails(ILaunchConfiguration config) throws CoreException {
		IPath program = CDebugUtils.getProgramPath(config);
		if (program == null) {
			abort("Program file not specified", null, ERR_PROGRAM_NOT_SPECIFIED); //$NON-NLS-1$
			return;
		}
		String projectName = config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, ""); //$NON-NLS-1$
		if (!program.isAbsolute() && !projectName.isEmpty()) {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			if (project.getLocation() != null) {
				program = project.getLocation().append(program);
			}
		}
		File file = program.toFile();
		if (!file.isFile()) {
			abort("Program file does not exist: " + file, new FileNotFoundException(file.getPath()), //$NON-NLS-1$
					ERR_PROGRAM_NOT_FOUND);
		}
	}

	/** The version of the emulated GDB */
	protected String getGDBVersion(ILaunchConfiguration config) throws CoreException {
		// A fixed version, unlike CDT, which reads the version by running the configured GDB.
		return "13.1"; //$NON-NLS-1$
	}

	/** No source lookup: the emulated GDB has no sources to show */
	protected ISourceLocator getSourceLocator(ILaunchConfiguration config, DsfSession session) throws CoreException {
		// Null, so the launch gets no source locator; CDT's delegate sets up a source lookup
		// director here.
		return null;
	}

	protected String getPluginID() {
		return "org.eclipse.cdt.debug.gdbjtag.core"; //$NON-NLS-1$
	}
}
