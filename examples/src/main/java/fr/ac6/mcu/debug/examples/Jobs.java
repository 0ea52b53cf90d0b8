package fr.ac6.mcu.debug.examples;

import fr.ac6.mcu.debug.MCUDebugPlugin;
import fr.ac6.mcu.debug.commands.FlashHandler;
import fr.ac6.mcu.debug.commands.IResetHandler;
import fr.ac6.mcu.debug.launching.IMxUGDBJtagDSFLaunchConfigurationDelegate;
import fr.ac6.mcu.debug.openocd.engine.generator.IMxUOpenOCDScriptGenerator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.commands.IDebugCommandHandler;
import org.eclipse.debug.core.commands.IDebugCommandRequest;
import org.eclipse.debug.core.commands.IRestartHandler;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * The jobs the example runs, each through the host's own entry points: the launch type's
 * delegate, the launch dialog, the launch manager, the session adapters, the view registry and
 * the public calls of FlashHandler.
 */
public class Jobs {

	/**
	 * Keep in step with the cases of run(); it is only printed for an unknown job.
	 */
	private static final String JOBS = "create, dialog, debug, run, flash, session, registers, registers-check, stlink"; //$NON-NLS-1$

	/**
	 * Runs the job; returns true when it leaves a window open.
	 */
	public static boolean run(String job) throws Exception {
		// Every job, even an unknown one, first points the OpenOCD path variable under stubs.dir,
		// so launches and flashing start that OpenOCD.
		McuHost.useOpenOcdStandIn();
		switch (job) {
		case "create": //$NON-NLS-1$
			create();
			return false;
		case "dialog": //$NON-NLS-1$
			dialog(configuration("NUCLEO-F401RE")); //$NON-NLS-1$
			return false;
		case "debug": //$NON-NLS-1$
			debug();
			return false;
		case "run": //$NON-NLS-1$
			run();
			return false;
		case "flash": //$NON-NLS-1$
			flash();
			return false;
		case "session": //$NON-NLS-1$
			session();
			return false;
		case "registers": //$NON-NLS-1$
			// The register jobs return true so the view stays up after the job returns.
			registers("fr.ac6.mcu.debug.ui.views.IORegisterView"); //$NON-NLS-1$
			return true;
		case "registers-check": //$NON-NLS-1$
			registers("fr.ac6.mcu.debug.ui.views.IORegisterDebugView"); //$NON-NLS-1$
			return true;
		case "stlink": //$NON-NLS-1$
			stlink();
			return false;
		default:
			System.out.println("Unknown job '" + job + "'; jobs: " + JOBS); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
	}

	/**
	 * A project of the board and the debug configuration of its ELF file, as the launch shortcut
	 * makes it for a selected binary.
	 */
	private static ILaunchConfiguration configuration(String board) throws Exception {
		// Each call recreates the "blink" project, deleting any earlier one with its files.
		IProject project = McuHost.createProject("blink", board); //$NON-NLS-1$
		return McuHost.getDelegate().createConfiguration(binary(project), ILaunchManager.DEBUG_MODE);
	}

	/** The ELF file the project's build gives, as CDT's model shows it. */
	private static IBinary binary(IProject project) {
		// Debug/<name>.elf matches the file createProject writes, e.g. Debug/blink.elf.
		IResource elf = project.getFile("Debug/" + project.getName() + ".elf"); //$NON-NLS-1$ //$NON-NLS-2$
		// Only getCProject and getResource are overridden; the C project is a lambda returning the
		// workspace project.
		return new IBinary() {
			@Override
			public ICProject getCProject() {
				return () -> project;
			}

			@Override
			public IResource getResource() {
				return elf;
			}
		};
	}

	/** Creates the MCU debug configuration of a project and of its binary. */
	private static void create() throws Exception {
		IProject project = McuHost.createProject("blink", "NUCLEO-F401RE"); //$NON-NLS-1$ //$NON-NLS-2$
		IMxUGDBJtagDSFLaunchConfigurationDelegate delegate = McuHost.getDelegate();
		// The project form of createConfiguration also writes the OpenOCD script that is read back
		// below through getLocalScriptFile.
		ILaunchConfiguration config = delegate.createConfiguration(project, ILaunchManager.DEBUG_MODE);
		print(config);
		System.out.println("--- generated script " + IMxUOpenOCDScriptGenerator.getLocalScriptFile(config)); //$NON-NLS-1$
		System.out.println(Files.readString(IMxUOpenOCDScriptGenerator.getLocalScriptFile(config).toPath()));
		// The binary form names the program by its project-relative path, e.g. Debug/blink.elf,
		// where the project form uses the project name.
		ILaunchConfiguration binaryConfig = delegate.createConfiguration(binary(project), ILaunchManager.RUN_MODE);
		System.out.println("--- configuration '" + binaryConfig.getName() + "' of the binary: program " //$NON-NLS-1$ //$NON-NLS-2$
				+ binaryConfig.getAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", "")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Opens the launch dialog on the configuration, then prints what was saved. */
	private static void dialog(ILaunchConfiguration config) throws Exception {
		// Blocks until the dialog closes; the configuration is printed again to show what the
		// dialog saved.
		int code = DebugUITools.openLaunchConfigurationDialogOnGroup(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), new StructuredSelection(config),
				IDebugUIConstants.ID_DEBUG_LAUNCH_GROUP);
		System.out.println("--- launch dialog closed with code " + code); //$NON-NLS-1$
		print(config);
	}

	/** Debug launch, then ending the GDB process. */
	private static void debug() throws Exception {
		ILaunch launch = configuration("NUCLEO-F401RE").launch(ILaunchManager.DEBUG_MODE, new NullProgressMonitor()); //$NON-NLS-1$
		printProcesses(launch);
		// Only the process labelled "gdb" is ended; the job shows whether the whole launch then
		// terminates.
		for (IProcess process : launch.getProcesses())
			if ("gdb".equals(process.getLabel())) //$NON-NLS-1$
				process.terminate();
		// waitUntil gives up after 20 s without error, so the line below prints the real state.
		waitUntil(launch::isTerminated);
		System.out.println("--- after ending the GDB process, launch terminated: " + launch.isTerminated()); //$NON-NLS-1$
		printProcesses(launch);
	}

	/** Run launch: OpenOCD programs the board and exits. */
	private static void run() throws Exception {
		ILaunch launch = configuration("NUCLEO-F401RE").launch(ILaunchManager.RUN_MODE, new NullProgressMonitor()); //$NON-NLS-1$
		// Needs the run launch to have at least one process; an empty launch throws here.
		waitUntil(() -> launch.getProcesses()[0].isTerminated());
		printProcesses(launch);
	}

	/** Programs and erases the chip, then removes the generated script. */
	private static void flash() throws Exception {
		ILaunchConfiguration config = configuration("NUCLEO-F401RE"); //$NON-NLS-1$
		// true asks for a reset after programming; the console then says "with reset".
		int status = FlashHandler.doFlashMcu(config, FlashHandler.FlashMode.PROGRAM, true, null);
		System.out.println("--- program: status " + status); //$NON-NLS-1$
		// readBuffer drains the console, so each step's output is printed once.
		System.out.println(CCorePlugin.getDefault().getConsole().getOutputStream().readBuffer());
		status = FlashHandler.doFlashMcu(config, FlashHandler.FlashMode.ERASE, false, null);
		System.out.println("--- erase: status " + status); //$NON-NLS-1$
		System.out.println(CCorePlugin.getDefault().getConsole().getOutputStream().readBuffer());
		FlashHandler.doRemoveOpenOcdScript(config);
		System.out.println("--- generated script still there: " + IMxUOpenOCDScriptGenerator.getLocalScriptFile(config).exists()); //$NON-NLS-1$
	}

	/** The session adapters of a debug launch; reset and restart the target. */
	private static void session() throws Exception {
		ILaunch launch = configuration("NUCLEO-F401RE").launch(ILaunchManager.DEBUG_MODE, new NullProgressMonitor()); //$NON-NLS-1$
		IRestartHandler restart = launch.getAdapter(IRestartHandler.class);
		// The reset handler is a model adapter of the DSF session, not of the launch, so the
		// launch must be a GdbLaunch.
		IResetHandler reset = (IResetHandler) ((GdbLaunch) launch).getSession().getModelAdapter(IResetHandler.class);
		System.out.println("--- session adapters: restart " + restart.getClass().getName() + ", reset " //$NON-NLS-1$ //$NON-NLS-2$
				+ reset.getClass().getName() + ", view model " //$NON-NLS-1$
				+ ((GdbLaunch) launch).getSession().getModelAdapter(
						org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputProvider.class).getClass().getName());
		System.out.println("--- context MCU " + MCUDebugPlugin.getContextMcu() + ", board " + MCUDebugPlugin.getContextBoard()); //$NON-NLS-1$ //$NON-NLS-2$
		// Reset comes before restart; each call waits up to 20 s for the request's done().
		execute(reset);
		execute(restart);
		System.out.println("--- what the session's debugger control received:"); //$NON-NLS-1$
		for (IProcess process : launch.getProcesses())
			if ("gdb".equals(process.getLabel())) //$NON-NLS-1$
				System.out.println(process.getStreamsProxy().getOutputStreamMonitor().getContents());
		launch.terminate();
	}

	private static void execute(IDebugCommandHandler handler) {
		// A one-element array, so the anonymous request can set the flag the wait reads.
		boolean[] done = { false };
		handler.execute(new IDebugCommandRequest() {
			@Override
			public Object[] getElements() {
				// The request carries no elements and reports a null status; only done() matters
				// to the wait.
				return new Object[0];
			}

			@Override
			public void done() {
				done[0] = true;
			}

			@Override
			public void setStatus(IStatus status) {
			}

			@Override
			public IStatus getStatus() {
				return null;
			}

			@Override
			public void cancel() {
			}

			@Override
			public boolean isCanceled() {
				return false;
			}
		});
		waitUntil(() -> done[0]);
	}

	/**
	 * Opens a register view during a debug launch shown in the Debug view (which builds
	 * the session adapters); it stays open.
	 */
	private static void registers(String viewId) throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// The Debug view is shown before the launch so it builds the session adapters the register
		// view needs.
		page.showView(IDebugUIConstants.ID_DEBUG_VIEW);
		configuration("NUCLEO-F401RE").launch(ILaunchManager.DEBUG_MODE, new NullProgressMonitor()); //$NON-NLS-1$
		// The context MCU is empty until the session is up; after 20 s the view is opened anyway.
		waitUntil(() -> !MCUDebugPlugin.getContextMcu().isEmpty());
		page.showView(viewId);
		System.out.println("--- view " + viewId + " open for MCU " + MCUDebugPlugin.getContextMcu() //$NON-NLS-1$ //$NON-NLS-2$
				+ "; close the window to end"); //$NON-NLS-1$
	}

	/** The Debugger tab with the probes of the ST-Link server stand-in, then a launch. */
	private static void stlink() throws Exception {
		// Runs the server's Java source file directly, with port 0 and two probes given as
		// name=key.
		Process server = new ProcessBuilder("java", System.getProperty("stubs.dir") + "/stlinkserver/STLinkServer.java", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"0", "STLINK-A=usbkeyA", "STLINK-B=usbkeyB").start(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
			// The first line must read "listening on <port>"; if the server exits first, readLine
			// gives null and this throws.
			String port = out.readLine().replace("listening on ", ""); //$NON-NLS-1$ //$NON-NLS-2$
			// The plugin finds the server through these two instance preferences.
			IEclipsePreferences settings = InstanceScope.INSTANCE.getNode(MCUDebugPlugin.PLUGIN_ID);
			settings.put("stlinkserver.location", System.getProperty("stubs.dir") + "/stlinkserver"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			settings.putInt("stlinkserver.port", Integer.parseInt(port)); //$NON-NLS-1$
			ILaunchConfigurationWorkingCopy wc = configuration("NUCLEO-F401RE").getWorkingCopy(); //$NON-NLS-1$
			// Sharing allowed and probe B chosen, so the launch has to ask the server for that
			// probe.
			wc.setAttribute("fr.ac6.mcu.ide.DBG_DEVICE_SHAREABLE_ALLOWED", "true"); //$NON-NLS-1$ //$NON-NLS-2$
			wc.setAttribute("fr.ac6.mcu.debug.launch.debuggerTab.STLINK", "STLINK-B"); //$NON-NLS-1$ //$NON-NLS-2$
			ILaunchConfiguration config = wc.doSave();
			dialog(config);
			ILaunch launch = config.launch(ILaunchManager.DEBUG_MODE, new NullProgressMonitor());
			// Blocks until the server prints its next line, which is what the launch sent it.
			System.out.println("--- the ST-Link server was told: " + out.readLine()); //$NON-NLS-1$
			launch.terminate();
		} finally {
			// The server is ended even when the dialog or the launch throws.
			server.destroy();
		}
	}

	private static void printProcesses(ILaunch launch) {
		for (IProcess process : launch.getProcesses()) {
			System.out.println("--- process " + process.getLabel() + (process.isTerminated() ? " (terminated)" : " (running)")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// The command line attribute and the streams proxy may be null, so both are checked.
			if (process.getAttribute(IProcess.ATTR_CMDLINE) != null)
				System.out.println("command line: " + process.getAttribute(IProcess.ATTR_CMDLINE)); //$NON-NLS-1$
			if (process.getStreamsProxy() != null) {
				System.out.print(process.getStreamsProxy().getOutputStreamMonitor().getContents());
				System.out.print(process.getStreamsProxy().getErrorStreamMonitor().getContents());
			}
		}
	}

	/**
	 * Runs on the UI thread, so it pumps events while waiting: the launch and command callbacks
	 * dispatched there would otherwise never run. It returns after 20 000 ms even if the condition
	 * is still false.
	 */
	private static void waitUntil(BooleanSupplier condition) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			if (!display.readAndDispatch()) {
				// The 10 ms timer wakes sleep(), so the condition is polled at least every 10 ms
				// even with no events.
				display.timerExec(10, () -> { });
				display.sleep();
			}
	}

	static void print(ILaunchConfiguration config) throws Exception {
		System.out.println("--- configuration '" + config.getName() + "' of type " + config.getType().getIdentifier()); //$NON-NLS-1$ //$NON-NLS-2$
		// The TreeMap sorts attributes by key, giving a stable printed order.
		for (Map.Entry<String, Object> attribute : new TreeMap<>(config.getAttributes()).entrySet())
			System.out.println(attribute.getKey() + " = " + attribute.getValue()); //$NON-NLS-1$
	}
}
