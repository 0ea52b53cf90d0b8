package fr.ac6.mcu.debug.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.ac6.mcu.debug.examples.McuHost;
import fr.ac6.mcu.debug.openocd.engine.generator.IMxUOpenOCDScriptGenerator;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.cdt.dsf.gdb.launching.GDBProcess;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate2;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamMonitor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The debug and run launches: the MCU configuration launched through the platform's
 * launch manager, OpenOCD being the stand-in that says on stderr what it was given.
 */
public class LaunchTest {

	private IProject project;

	private ILaunchConfiguration config;

	/**
	 * Appended from the stream monitor's thread while the test thread reads it, which is why it is
	 * a synchronized StringBuffer. It holds all of OpenOCD's stderr from the single launch a test
	 * makes.
	 */
	private final StringBuffer output = new StringBuffer();

	@Before
	public void setUp() throws Exception {
		project = TestSupport.project("blink", "NUCLEO-F401RE"); //$NON-NLS-1$ //$NON-NLS-2$
		config = TestSupport.configuration(project, "debug"); //$NON-NLS-1$
		// Every launch here programs or debugs this ELF, given relative to the project folder.
		config = with("org.eclipse.cdt.launch.PROGRAM_NAME", "Debug/blink.elf"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.clean();
	}

	@Test
	public void debugStartsOpenOcdWithScriptAndPortThenGdbAndEndingGdbEndsAll() throws Exception {
		// Passed as an Integer, so with() stores it as an int attribute; OpenOCD must then
		// announce this same port.
		config = with("org.eclipse.cdt.debug.gdbjtag.core.portNumber", 4444); //$NON-NLS-1$
		ILaunch launch = launch("debug"); //$NON-NLS-1$
		IProcess openocd = process(launch, "openocd"); //$NON-NLS-1$
		// OpenOCD must report running the script at this absolute path.
		String script = IMxUOpenOCDScriptGenerator.getLocalScriptFile(config).getAbsolutePath();
		said("Info : running script " + script); //$NON-NLS-1$
		said("Listening on port 4444 for gdb"); //$NON-NLS-1$
		IProcess gdb = process(launch, "gdb"); //$NON-NLS-1$
		assertTrue(gdb instanceof GDBProcess);
		assertFalse(openocd.isTerminated());

		// Ending gdb alone must bring down OpenOCD and the whole launch within 5 seconds.
		gdb.terminate();
		TestSupport.waitUntil("OpenOCD and the launch ended", () -> openocd.isTerminated() && launch.isTerminated(), 5000); //$NON-NLS-1$
	}

	@Test
	public void runProgramsTheElfFromTheProjectFolderAndExits() throws Exception {
		// The user's script lies in a subfolder; the ELF, given relative to the project, is found
		// by the stand-in only if it runs in the project folder
		File script = new File(project.getLocation().toFile(), "scripts/board.cfg"); //$NON-NLS-1$
		// Creates only one folder level, which is all "scripts/board.cfg" needs.
		script.getParentFile().mkdir();
		Files.writeString(script.toPath(), "# the user's own script\n"); //$NON-NLS-1$
		config = with("fr.ac6.mcu.ide.OPENOCD_SCRIPT_CHOICE", "end_user"); //$NON-NLS-1$ //$NON-NLS-2$
		config = with("fr.ac6.mcu.ide.OPENOCD_SCRIPT", "scripts/board.cfg"); //$NON-NLS-1$ //$NON-NLS-2$
		ILaunch launch = launch("run"); //$NON-NLS-1$
		IProcess openocd = process(launch, "openocd"); //$NON-NLS-1$
		TestSupport.waitUntil("OpenOCD ended", openocd::isTerminated, 5000); //$NON-NLS-1$
		said("running script " + script.getAbsolutePath()); //$NON-NLS-1$
		said("would program Debug/blink.elf into the flash, verify it, with reset"); //$NON-NLS-1$
		said("shutdown command invoked"); //$NON-NLS-1$
		// In run mode OpenOCD programs the target, shuts down and exits with 0, and no gdb process
		// is added to the launch.
		assertEquals(0, openocd.getExitValue());
		assertEquals(1, launch.getProcesses().length);
	}

	@Test
	public void quotedExtraOptionReachesOpenOcdAsOneArgument() throws Exception {
		// The quotes keep "init; halt" as one argument to -c. Split on its space, it would make
		// OpenOCD report that it is ignoring an argument.
		config = with("fr.ac6.mcu.ide.OPENOCD_OTHER_OPTIONS", "-c \"init; halt\""); //$NON-NLS-1$ //$NON-NLS-2$
		IProcess openocd = process(launch("run"), "openocd"); //$NON-NLS-1$ //$NON-NLS-2$
		TestSupport.waitUntil("OpenOCD ended", openocd::isTerminated, 5000); //$NON-NLS-1$
		said("would run 'init'"); //$NON-NLS-1$
		said("would run 'halt'"); //$NON-NLS-1$
		assertFalse(output.toString(), output.toString().contains("ignoring argument")); //$NON-NLS-1$
	}

	@Test
	public void preLaunchCheckRefusesMissingOrUnexecutableOpenOcdAndMissingUserScript() throws Exception {
		String script = IMxUOpenOCDScriptGenerator.getLocalScriptFile(config).getAbsolutePath();
		// Kept so the working binary can be put back, leaving the last check to fail only on the
		// script.
		String openocd = config.getAttribute("fr.ac6.mcu.ide.OPENOCD_NAME", ""); //$NON-NLS-1$ //$NON-NLS-2$
		config = with("fr.ac6.mcu.ide.OPENOCD_NAME", "/no/such/openocd"); //$NON-NLS-1$ //$NON-NLS-2$
		assertRefused("OpenOCD Binary not found"); //$NON-NLS-1$
		// A file that exists but is not a program, quoted the way a path with spaces would be.
		config = with("fr.ac6.mcu.ide.OPENOCD_NAME", "\"" + script + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertRefused("OpenOCD Binary cannot be executed"); //$NON-NLS-1$

		config = with("fr.ac6.mcu.ide.OPENOCD_NAME", openocd); //$NON-NLS-1$
		config = with("fr.ac6.mcu.ide.OPENOCD_SCRIPT_CHOICE", "end_user"); //$NON-NLS-1$ //$NON-NLS-2$
		config = with("fr.ac6.mcu.ide.OPENOCD_SCRIPT", "missing.cfg"); //$NON-NLS-1$ //$NON-NLS-2$
		assertRefused("OpenOCD Script not found"); //$NON-NLS-1$
	}

	@Test
	public void openOcdThatCannotStartOrFindsNoScriptFailsTheLaunchWithItsMessage() throws Exception {
		// Past the checks (the script or binary went away meanwhile), the delegate's launch itself
		config = with("fr.ac6.mcu.ide.OPENOCD_NAME", "/no/such/openocd"); //$NON-NLS-1$ //$NON-NLS-2$
		// assertLaunchFails skips the pre-launch check, so the launch itself reports a missing
		// binary as not executable rather than not found.
		assertLaunchFails("OpenOCD Binary cannot be executed"); //$NON-NLS-1$
		// Points the binary through the variable again, so only the missing script is left to
		// fail.
		config = with("fr.ac6.mcu.ide.OPENOCD_NAME", "${openstm32_openocd_path}/openocd"); //$NON-NLS-1$ //$NON-NLS-2$
		config = with("fr.ac6.mcu.ide.OPENOCD_SCRIPT_CHOICE", "end_user"); //$NON-NLS-1$ //$NON-NLS-2$
		config = with("fr.ac6.mcu.ide.OPENOCD_SCRIPT", "missing.cfg"); //$NON-NLS-1$ //$NON-NLS-2$
		assertLaunchFails("OpenOCD Script not found"); //$NON-NLS-1$
	}

	private void assertLaunchFails(String message) throws Exception {
		ILaunchConfigurationDelegate2 delegate = (ILaunchConfigurationDelegate2) McuHost.getDelegate();
		ILaunch launch = delegate.getLaunch(config, "debug"); //$NON-NLS-1$
		// Registered with the launch manager before the delegate runs, as config.launch would do.
		DebugPlugin.getDefault().getLaunchManager().addLaunch(launch);
		try {
			delegate.launch(config, "debug", launch, new NullProgressMonitor()); //$NON-NLS-1$
			fail("launched despite: " + message); //$NON-NLS-1$
		} catch (CoreException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}

	private void assertRefused(String message) {
		try {
			config.launch("debug", new NullProgressMonitor()); //$NON-NLS-1$
			fail("launched despite: " + message); //$NON-NLS-1$
		} catch (CoreException e) {
			// Only the start of the message is fixed; any detail that follows may vary.
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}

	/**
	 * Each change is saved at once and the saved configuration is returned, so callers must assign
	 * it back to config. A value that is neither Integer nor String throws ClassCastException.
	 */
	private ILaunchConfiguration with(String key, Object value) throws CoreException {
		ILaunchConfigurationWorkingCopy wc = config.getWorkingCopy();
		if (value instanceof Integer)
			wc.setAttribute(key, ((Integer) value).intValue());
		else
			wc.setAttribute(key, (String) value);
		return wc.doSave();
	}

	/**
	 * Matches the label exactly and fails the test when no process of the launch has it.
	 */
	private static IProcess process(ILaunch launch, String label) {
		for (IProcess process : launch.getProcesses())
			if (label.equals(process.getLabel()))
				return process;
		throw new AssertionError("no process " + label); //$NON-NLS-1$
	}

	/**
	 * Launches with the jobs held back until this test listens to OpenOCD's stderr: the console
	 * the IDE opens for the process in a job takes the output the stream monitor keeps.
	 */
	private ILaunch launch(String mode) throws CoreException {
		// Until resume, the console job cannot take over stderr before the listener below is
		// added.
		Job.getJobManager().suspend();
		try {
			ILaunch launch = config.launch(mode, new NullProgressMonitor());
			IStreamMonitor stderr = process(launch, "openocd").getStreamsProxy().getErrorStreamMonitor(); //$NON-NLS-1$
			// Copying the contents and adding the listener while holding the monitor's lock keeps
			// text arriving in between from being lost or counted twice.
			synchronized (stderr) {
				output.append(stderr.getContents());
				stderr.addListener((text, monitor) -> output.append(text));
			}
			return launch;
		} finally {
			// Resumed even when the launch throws, so later tests never find the job manager
			// suspended.
			Job.getJobManager().resume();
		}
	}

	/** Waits until OpenOCD has written the text on stderr. */
	private void said(String text) {
		try {
			TestSupport.waitUntil("OpenOCD said: " + text, () -> output.toString().contains(text), 5000); //$NON-NLS-1$
		} catch (AssertionError e) {
			// The failure message carries all of stderr so far, to show what OpenOCD said instead.
			throw new AssertionError(e.getMessage() + "; it said: " + output); //$NON-NLS-1$
		}
	}
}
