package fr.ac6.mcu.debug.launching;

import fr.ac6.mcu.debug.MCUDebugPlugin;
import fr.ac6.mcu.debug.openocd.IOPENOCDLaunchConfigurationConstants;
import fr.ac6.mcu.debug.openocd.engine.generator.IMxUOpenOCDScriptGenerator;
import fr.ac6.mcu.debug.openocd.engine.generator.MCUOpenOCDScriptGenerator;
import fr.ac6.mcu.debug.openocd.engine.interpreter.IMxUOpenOCDScriptInterpreter;
import fr.ac6.mcu.debug.openocd.engine.interpreter.MCUOpenOCDScriptInterpreter;
import fr.ac6.mcu.debug.openocd.setup.MCUDebugOpenOCDCommonSetupManager;
import fr.ac6.mcu.debug.openocd.variables.IMxUOpenOCDEnvironmentVariableResolver;
import fr.ac6.mcu.debug.openocd.variables.MCUOpenOCDEnvironmentVariableResolver;
import fr.ac6.mcu.debug.service.GDBExtendedDebugServicesFactory;
import fr.ac6.mcu.debug.stlinkclient.ManagerSTLinkClient;
import fr.ac6.mcu.debug.stlinkclient.STLinkTcpClient;
import fr.ac6.mcu.debug.ui.IMxUGDBJtagLaunchConfigurationTabGroup;
import fr.ac6.mcu.debug.ui.MCUGDBJtagLaunchConfigurationTabGroup;
import fr.ac6.mcu.debug.utils.CommandLineUtils;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.debug.gdbjtag.core.GDBJtagDSFLaunchConfigurationDelegate;
import org.eclipse.cdt.debug.ui.CDebugUIPlugin;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.concurrent.ThreadSafe;
import org.eclipse.cdt.dsf.debug.service.IDsfDebugServicesFactory;
import org.eclipse.cdt.dsf.gdb.launching.GDBProcess;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.launching.LaunchMessages;
import org.eclipse.cdt.dsf.gdb.launching.LaunchUtils;
import org.eclipse.cdt.dsf.gdb.service.SessionType;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.jface.dialogs.IDialogSettings;

/**
 * This extends GDBJtagDSFLaunchConfigurationDelegate to launch OpenOCD process
 * before GDB client session and last to dispose
 * 
 */
@ThreadSafe
public class MCUGDBJtagDSFLaunchConfigurationDelegate extends GDBJtagDSFLaunchConfigurationDelegate
		implements IMxUGDBJtagDSFLaunchConfigurationDelegate {

	private static final String	LAUNCH_TYPE	= "fr.ac6.mcu.debug.config.launchConfigurationType";

	protected void cleanupLaunch(ILaunch launch) throws DebugException {
		if (launch instanceof GdbLaunch) {
			final GdbLaunch gdbLaunch = (GdbLaunch) launch;
			Query<Object> launchShutdownQuery = new Query<Object>() {
				@Override
				protected void execute(DataRequestMonitor<Object> requestMonitor) {
					gdbLaunch.shutdownSession(requestMonitor);
				}
			};
			// The shutdown must run on the session's DSF executor; get() then blocks the caller
			// until shutdownSession reports back, so this method returns only once the session is
			// down or has failed.
			gdbLaunch.getSession().getExecutor().execute(launchShutdownQuery);
			try {
				// Interruption and failure are both rethrown as DebugException so callers see one
				// exception type; the status codes keep the two cases apart.
				launchShutdownQuery.get();
			} catch (InterruptedException e) {
				throw new DebugException(new Status(IStatus.ERROR, "fr.ac6.mcu.debug",
						DebugException.INTERNAL_ERROR, "InterruptedException while shutting down debugger launch " //$NON-NLS-1$
								+ launch,
						e));
			} catch (ExecutionException e) {
				throw new DebugException(new Status(IStatus.ERROR, "fr.ac6.mcu.debug", DebugException.REQUEST_FAILED,
						"Error in shutting down debugger launch " + launch, //$NON-NLS-1$
						e));
			}
		}
	}

	protected IDsfDebugServicesFactory newServiceFactory(ILaunchConfiguration config, String version) {
		return new GDBExtendedDebugServicesFactory(version);
	}

	@Override
	public boolean preLaunchCheck(ILaunchConfiguration config, String mode, IProgressMonitor monitor)
			throws CoreException {
		// OpenOCD is checked first, then the standard GDB launch checks
		boolean openocdStatus = preLaunchOpenOCDCheck(config);
		// The OpenOCD check runs first and short-circuits, so the standard GDB checks are skipped
		// when it fails. In practice abort throws, so a false value is rarely seen here.
		if (openocdStatus && super.preLaunchCheck(config, mode, monitor)) {
			return true;
		}
		return false;
	}

	/**
	 * Checks the project, the OpenOCD binary and the OpenOCD script file before launching.
	 * 
	 * @param config
	 *            the launch configuration
	 * @return true if OpenOCD can be launched
	 * @throws CoreException
	 *             if a check fails
	 */
	protected boolean preLaunchOpenOCDCheck(ILaunchConfiguration config) throws CoreException {

		// Obtain the openocd command
		IStringVariableManager variableManager = VariablesPlugin.getDefault().getStringVariableManager();
		String openocdCmd = config.getAttribute("fr.ac6.mcu.ide.OPENOCD_NAME",
				IOPENOCDLaunchConfigurationConstants.defaultOpenOcdCommand);
		openocdCmd = variableManager.performStringSubstitution(openocdCmd);
		IProject project = getProject(config);

		// Get the project description if there is one
		ICProjectDescription projDescription = CoreModel.getDefault().getProjectDescription(project);

		// Obtain the full path of the the open OCD "binary"
		String[] openocdCmdArgs = CommandLineUtils.argumentsToArray(openocdCmd);
		// Only the first token of the substituted command line is taken as the executable, so
		// arguments after it are ignored by the existence check. The array is assumed to hold at
		// least one element.
		File openocdBinary = new File(openocdCmdArgs[0]);

		/*
		 * Check the project and the OpenOCD binary
		 */
		if (projDescription == null) {
			abort("Project no longer exists", null, 0); //$NON-NLS-1$
			return false;
		}
		if (!openocdBinary.exists()) {
			abort(IOPENOCDLaunchConfigurationConstants.ERR_MSG_OPENOCD_NOT_FOUND, null, IOPENOCDLaunchConfigurationConstants.ERR_OPENOCD_NOT_FOUND);
			return false;
		} else if (!openocdBinary.isFile() || !openocdBinary.canExecute()) {
			abort(IOPENOCDLaunchConfigurationConstants.ERR_MSG_OPENOCD_CANNOT_EXECUTE, null, IOPENOCDLaunchConfigurationConstants.ERR_OPENOCD_NOT_FOUND);
			return false;
		}

		/*
		 * Check the OpenOCDScript attributes The file should also be tested for its existence
		 */

		File scriptFile = null;
		// In automated mode the script is generated afresh at every launch; any other or unknown
		// choice, including the empty default, falls back to resolving an existing script path.
		if (MCUDebugOpenOCDCommonSetupManager.OpenOCDScriptingMode.AUTOMATED_BUILD
				.equals(MCUDebugOpenOCDCommonSetupManager.OpenOCDScriptingMode
						.fromConfigurationAttributeKey(config.getAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT_CHOICE", "")))) {

			scriptFile = getOpenOCDScriptGenerator(config).generate();

		} else {

			scriptFile = getOpenOCDEnvironmentVariableResolver().resolveOpenOCDScriptPath(config);
		}

		// Both a generated and a resolved script must exist and be readable, or the launch stops
		// with ERR_SCRIPT_NOT_FOUND.
		if (scriptFile == null || !scriptFile.exists() || !scriptFile.canRead()) {

			abort(IOPENOCDLaunchConfigurationConstants.ERR_MSG_SCRIPT_NOT_FOUND + "\n", null, IOPENOCDLaunchConfigurationConstants.ERR_SCRIPT_NOT_FOUND); //$NON-NLS-1$
			return false;
		}

		//Check if the device passed as argument can be shared
		preLaunchShareableDeviceCheck(config);

		return true;
	}

	/**
	 * Selects the chosen ST-Link on the ST-Link server when device sharing is allowed
	 * 
	 * @param launchConfig
	 *            the launch configuration
	 */
	private void preLaunchShareableDeviceCheck(ILaunchConfiguration launchConfig) {
		// Failures reading the sharing attributes are only logged, so device sharing never blocks
		// the launch.
		try {
			String attribute = launchConfig
					.getAttribute("fr.ac6.mcu.ide.DBG_DEVICE_SHAREABLE_ALLOWED", ""); //$NON-NLS-1$
			if (!attribute.isEmpty()) {
				// Only a value that parses as true enables sharing; any other non-empty text
				// behaves like false.
				if (Boolean.parseBoolean(attribute)) {
					STLinkTcpClient stLinkTcpClient = ManagerSTLinkClient.openClient();
					stLinkTcpClient.refresh();
					stLinkTcpClient.get_stlink_list();
					String stlinkChosen = launchConfig.getAttribute("fr.ac6.mcu.debug.launch.debuggerTab.STLINK", ""); //$NON-NLS-1$
					if (stlinkChosen.isEmpty()) {
						//Nothing to do here
						ManagerSTLinkClient.closeClient(stLinkTcpClient);
						return;
					} else {
						IDialogSettings idSection = MCUDebugPlugin.getSTLinkDialogSettings().getSection(stlinkChosen);
						if (idSection != null) {
							String usbKey = idSection.get(fr.ac6.mcu.debug.ui.LaunchMessages.STLinkClient_Usb_Key);
							if (usbKey == null) {
								//Nothing to do here
								ManagerSTLinkClient.closeClient(stLinkTcpClient);
								return;
							} else {
								stLinkTcpClient.choose_stlink(usbKey);
							}
						}
					}
					ManagerSTLinkClient.closeClient(stLinkTcpClient);
				}
			}
		} catch (CoreException e) {
			MCUDebugPlugin.log(e.getStatus());
		}

	}

	@Override
	protected void launchDebugSession(ILaunchConfiguration config, ILaunch iLaunch, IProgressMonitor monitor)
			throws CoreException {
		// A cancel before any service starts still calls cleanupLaunch so the session created in
		// getLaunch is shut down.
		if (monitor.isCanceled()) {
			cleanupLaunch(iLaunch);
			return;
		}

		SessionType sessionType = LaunchUtils.getSessionType(config);
		boolean attach = LaunchUtils.getIsAttach(config);

		IMxUGdbLaunch launch = (IMxUGdbLaunch) iLaunch;

		// Set the sub-progress for each phase we expect to reach
		if (sessionType == SessionType.REMOTE) {
			monitor.subTask(LaunchMessages.getString("GdbLaunchDelegate.1")); // "Launching remote debug session"
																						 // //$NON-NLS-1$
		} else if (sessionType == SessionType.CORE) {
			monitor.subTask(LaunchMessages.getString("GdbLaunchDelegate.2")); // "Launching core dump session" //$NON-NLS-1$
		} else {
			assert sessionType == SessionType.LOCAL : "Unexpected session type: " + sessionType.toString(); //$NON-NLS-1$
			monitor.subTask(LaunchMessages.getString("GdbLaunchDelegate.3")); // "Launching local debug session" //$NON-NLS-1$
		}

		// Also check the executable, but not if we are attaching.
		if (!attach) {
			checkBinaryDetails(config);
		}
		monitor.worked(1);

		String gdbVersion = getGDBVersion(config);
		// The service factory has to be set before the services sequence is built, since that
		// sequence creates the services through it.
		launch.setServiceFactory(newServiceFactory(config, gdbVersion));

		{
			// Launch the GDB backend services, step by step.

			// Initialize and start GDB
			IProgressMonitor subMon1 = new SubProgressMonitor(monitor, 4, SubProgressMonitor.SUPPRESS_SUBTASK_LABEL);
			// The sequence runs on the session executor while this thread waits on get(); the 4
			// ticks match the 4 given to the final phase.
			final Sequence servicesLaunchSequence = getServicesSequence(launch.getSession(), launch.getGDBLaunch(), subMon1);
			launch.getSession().getExecutor().execute(servicesLaunchSequence);
			// succeed stays false on every exception path, so the finally block shuts the session
			// down before the exception leaves or the cancel return happens.
			boolean succeed = false;
			try {
				servicesLaunchSequence.get();
				succeed = true; // Be optimistic;
			} catch (InterruptedException e) {
				throw new DebugException(new Status(IStatus.ERROR, "fr.ac6.mcu.debug",
						DebugException.INTERNAL_ERROR, "Interrupted Exception in dispatch thread", //$NON-NLS-1$
						e));
			} catch (ExecutionException e) {
				throw new DebugException(new Status(IStatus.ERROR, "fr.ac6.mcu.debug", DebugException.REQUEST_FAILED,
						"Error in services launch sequence", e.getCause())); //$NON-NLS-1$
			} catch (CancellationException e) {
				// We have been canceled. However, we would have left some services initialized due to the canceling
				// taskmonitor, so we must cleanup them.
				return; // We bailed out in the service launch sequence because we were canceled. Just get out.
			} finally {
				// Always cleanup, if we didn't succeed, or if cancelled.
				if (!succeed) {
					cleanupLaunch(iLaunch);
				}
			}
		}

		if (monitor.isCanceled()) {
			cleanupLaunch(iLaunch);
			return; // We have been canceled, just cleanup and get out.
		}

		{
			// GDB control must be initialized before the CLI process is added and before
			// completeInitialization is queried below.
			launch.initializeControl();

			launch.addCLIProcess("gdb");

			monitor.worked(1);

		}

		{
			// Finalize launch, step by step.

			IProgressMonitor subMon2 = new SubProgressMonitor(monitor, 4, SubProgressMonitor.SUPPRESS_SUBTASK_LABEL);

			final Query<Object> completeLaunchQuery = new Query<Object>() {
				@Override
				protected void execute(final DataRequestMonitor<Object> requestMonitor) {
					// The tracker is disposed right after lookup; the control reference stays
					// usable for the call below.
					final DsfServicesTracker tracker = new DsfServicesTracker(MCUDebugPlugin.getBundleContext(),
							launch.getSession().getId());
					final IGDBControl control = tracker.getService(IGDBControl.class);
					tracker.dispose();
					control.completeInitialization(
							new RequestMonitorWithProgress(ImmediateExecutor.getInstance(), subMon2) {
								@Override
								protected void handleCompleted() {
									// A cancelled inner monitor is passed on as a cancel, which
									// makes get() throw CancellationException below instead of
									// ExecutionException.
									if (isCanceled()) {
										requestMonitor.cancel();
									} else {
										requestMonitor.setStatus(getStatus());
									}
									requestMonitor.done();
								}
							});
				}
			};
			launch.getSession().getExecutor().execute(completeLaunchQuery);
			boolean succeed = false;
			try {
				completeLaunchQuery.get();
				succeed = true; // Be optimistic :)
			} catch (InterruptedException e) {
				throw new DebugException(new Status(IStatus.ERROR, "fr.ac6.mcu.debug",
						DebugException.INTERNAL_ERROR, "Interrupted Exception in dispatch thread", //$NON-NLS-1$
						e));
			} catch (ExecutionException e) {
				throw new DebugException(new Status(IStatus.ERROR, "fr.ac6.mcu.debug", DebugException.REQUEST_FAILED,
						"Error in final launch sequence", e.getCause())); //$NON-NLS-1$
			} catch (CancellationException e) {
				// We have been canceled. However, we would have left some services initialized due to the canceling
				// taskmonitor, so we must cleanup them.
				return; // We bailed out in the final launch sequence because we were canceled. Just get out.
			} finally {
				// Always cleanup, if we didn't succeed, or if cancelled.
				if (!succeed) {
					cleanupLaunch(iLaunch);
				}
			}
		}
	}

	@Override
	protected Sequence getServicesSequence(DsfSession session, ILaunch launch, final IProgressMonitor progressMonitor) {
		if (launch instanceof IMxUGdbLaunch) {
			return new GDBExtendedServicesLaunchSequence(session, (IMxUGdbLaunch) launch, progressMonitor);
		} else {
			return super.getServicesSequence(session, launch, progressMonitor);
		}
	}

	@Override
	public void launch(ILaunchConfiguration config, String mode, ILaunch launch, IProgressMonitor monitor)
			throws CoreException {
		// Terminate every process of the launch once a GDB process terminates
		DebugPlugin.getDefault().addDebugEventListener(new IDebugEventSetListener() {
			@Override
			public void handleDebugEvents(DebugEvent[] events) {
				for (DebugEvent event : events) {
					if (event.getKind() == DebugEvent.TERMINATE) {
						Object object = event.getSource();
						if (object instanceof GDBProcess) {
							GDBProcess process = (GDBProcess) object;
							for (IProcess p : process.getLaunch().getProcesses()) {
								try {
									p.terminate();
								} catch (DebugException e) {
									e.printStackTrace();
								}
							}
							// One listener per launch: it goes once its own GDB process has ended
							if (process.getLaunch() == launch)
								DebugPlugin.getDefault().removeDebugEventListener(this);
						}
					}
				}
			}
		});

		// Kept in locals, so launches running at once through this delegate do not share them.
		IMxUGdbLaunch mcuGdbLaunch = (IMxUGdbLaunch) launch;

		//Launch OpenOCD process BEFORE GDB client session
		IProcess processOpenOCD = mcuGdbLaunch.addOpenOCDProcess(config, mode);

		//Launch GDB client session
		super.launch(config, mode, launch, monitor);

		//Check if monitor is canceled before terminate process OpenOCD
		if (monitor.isCanceled() && processOpenOCD != null && !processOpenOCD.isTerminated()) {
			processOpenOCD.terminate();
		}
	}

	@Override
	public ILaunch getLaunch(ILaunchConfiguration configuration, String mode) throws CoreException {
		// The launch's session is what the source locator is attached to; initialize must run
		// before getSession is used.
		IMxUGdbLaunch mcuGdbLaunch = createIGdbLaunch(configuration, mode, null);
		mcuGdbLaunch.initialize();
		mcuGdbLaunch.setSourceLocator(getSourceLocator(configuration, mcuGdbLaunch.getSession()));

		return mcuGdbLaunch.getGDBLaunch();
	}

	@Override
	public IMxUGdbLaunch createIGdbLaunch(ILaunchConfiguration configuration, String mode, ISourceLocator locator)
			throws CoreException {
		return new MCUGdbLaunch(configuration, mode, locator);
	}

	/**
	 * Returns an instance of the {@link ILaunchManager} to be used when locating the
	 * associated {@link ILaunchConfigurationType}.
	 *
	 * @return the launch manager
	 */
	public static ILaunchManager getLaunchManager() {
		return DebugPlugin.getDefault().getLaunchManager();
	}

	/**
	 * Returns the associated launch configuration type.
	 *
	 * @return launch configuration type
	 */
	@Override
	public ILaunchConfigurationType getLaunchConfigType() {
		return getLaunchManager().getLaunchConfigurationType(LAUNCH_TYPE);
	}

	/**
	 * Return the active IProject for this debugging launch configuration. Null can be returned.
	 * 
	 * @param configuration
	 *            the launch configuration
	 * 
	 * @return the IProject or null
	 */
	public static IProject getProject(ILaunchConfiguration configuration) {
		try {
			// Obtain the name of the project from the launch configuration
			String projectName = configuration.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, ""); //$NON-NLS-1$
			// Both a missing attribute and an empty name give null, and so does a failed attribute
			// read.
			if (projectName == null || projectName.isEmpty()) {
				return null;
			}
			return MCUDebugPlugin.getIProject(projectName);
		} catch (CoreException e) {
			return null;
		}
	}

	@Override
	public ILaunchConfiguration createConfiguration(IBinary binary, String mode) {
		IProject project = binary.getCProject().getProject();
		ILaunchConfiguration config = doCreateConfiguration(project, mode);
		String binaryName = binary.getResource().getProjectRelativePath().toString();
		try {
			ILaunchConfigurationWorkingCopy wc = config.getWorkingCopy();
			wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, binaryName);
			// If saving fails the unsaved configuration from doCreateConfiguration is returned,
			// without the program name.
			config = wc.doSave();
		} catch (CoreException ce) {
			CDebugUIPlugin.log(ce);
		}
		return config;
	}

	@Override
	public ILaunchConfiguration createConfiguration(IProject project, String mode) {
		return doCreateConfiguration(project, mode);
	}

	private ILaunchConfiguration doCreateConfiguration(IProject project, String mode) {
		ILaunchConfiguration config = null;
		// A null project yields a null configuration; a CoreException at any step below also
		// leaves config null or half set up, and is only logged.
		if (project != null) {
			try {
				String projectName = project.getName();

				ILaunchConfigurationType configType = getLaunchConfigType();
				// The name is the project name plus the mode with its first letter upper-cased,
				// e.g. project "blink" and mode "debug" give "blink Debug"; an empty mode string
				// would throw here.
				ILaunchConfigurationWorkingCopy wc = configType.newInstance(null,
						getLaunchManager().generateLaunchConfigurationName(
								project.getName() + " " + mode.substring(0, 1).toUpperCase() + mode.substring(1))); //$NON-NLS-1$

				// set up the default tab properties
				getGDBJtagLaunchConfigurationTabGroup().setDefaults(project, wc);

				// The program name defaults to the project name; createConfiguration(IBinary, ...)
				// overwrites it with the binary path.
				wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, projectName);
				wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_BUILD_BEFORE_LAUNCH,
						ICDTLaunchConfigurationConstants.BUILD_BEFORE_LAUNCH_USE_WORKSPACE_SETTING);

				// Store the active build configuration ID, or an empty one if the project has no description
				ICProjectDescription projDescription = CCorePlugin.getDefault().getProjectDescription(project);
				if (projDescription != null) {
					String buildConfigID = projDescription.getActiveConfiguration().getId();
					wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_BUILD_CONFIG_ID, buildConfigID);
				} else {
					wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_BUILD_CONFIG_ID, ""); //$NON-NLS-1$
				}

				config = wc.doSave();

				// The script is generated after the save, since the generator reads the stored
				// configuration.
				if (MCUDebugOpenOCDCommonSetupManager.OpenOCDScriptingMode.AUTOMATED_BUILD
						.equals(MCUDebugOpenOCDCommonSetupManager.OpenOCDScriptingMode
								.fromConfigurationAttributeKey(config.getAttribute("fr.ac6.mcu.ide.OPENOCD_SCRIPT_CHOICE",
										"")))) { //$NON-NLS-1$
					getOpenOCDScriptGenerator(config).generate();
				}

			} catch (CoreException ce) {
				CDebugUIPlugin.log(ce);
			}
		}
		return config;
	}

	protected void setDefaultProcessFactory(ILaunchConfiguration config) throws CoreException {
		ILaunchConfigurationWorkingCopy wc = config.getWorkingCopy();
		wc.setAttribute(DebugPlugin.ATTR_PROCESS_FACTORY_ID, "fr.ac6.mcu.debug.launching.MCUGdbProcessFactory");
		wc.doSave();
	}

	@Override
	protected String getPluginID() {
		return "fr.ac6.mcu.debug";
	}

	public IMxUGDBJtagLaunchConfigurationTabGroup getGDBJtagLaunchConfigurationTabGroup() {

		return new MCUGDBJtagLaunchConfigurationTabGroup();
	}

	@Override
	public IMxUOpenOCDScriptGenerator getOpenOCDScriptGenerator(ILaunchConfiguration config) {
		return new MCUOpenOCDScriptGenerator(config);
	}

	@Override
	public IMxUOpenOCDEnvironmentVariableResolver getOpenOCDEnvironmentVariableResolver() {
		return new MCUOpenOCDEnvironmentVariableResolver();
	}

	public IMxUOpenOCDScriptInterpreter getOpenOCDScriptInterpreter(ILaunchConfiguration launchConfig, File openOCDScriptFile) {
		return new MCUOpenOCDScriptInterpreter(launchConfig, openOCDScriptFile);
	}

}
