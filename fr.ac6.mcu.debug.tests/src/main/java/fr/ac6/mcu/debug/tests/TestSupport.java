package fr.ac6.mcu.debug.tests;

import static org.junit.Assert.assertTrue;

import fr.ac6.mcu.debug.examples.McuHost;

import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.swt.widgets.Display;

/**
 * What the tests share: an MCU project made as the host makes it, configurations made through
 * the registered delegate, waiting while the UI thread keeps running, and cleaning up.
 */
public class TestSupport {

	/** Creates the MCU project of the board, with OpenOCD pointing at its stand-in. */
	public static IProject project(String name, String board) throws Exception {
		McuHost.useOpenOcdStandIn();
		return McuHost.createProject(name, board);
	}

	/** Creates a configuration for the project through the launch type's delegate. */
	public static ILaunchConfiguration configuration(IProject project, String mode) throws Exception {
		return McuHost.getDelegate().createConfiguration(project, mode);
	}

	/** Runs the UI event loop until the condition holds; fails after the timeout. */
	public static void waitUntil(String what, BooleanSupplier condition, long timeoutMillis) {
		// This is null off the UI thread; the loop then only sleeps and polls the condition.
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// It sleeps only when no event was dispatched, so queued UI events are handled with no
			// pause between them.
			if (display == null || !display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		// The condition is checked once more after the deadline, so one that became true on the
		// last pass still succeeds.
		assertTrue("timed out waiting: " + what, condition.getAsBoolean()); //$NON-NLS-1$
	}

	/** Ends every launch, removes every configuration and project. */
	public static void clean() throws Exception {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		for (ILaunch launch : manager.getLaunches()) {
			if (!launch.isTerminated())
				launch.terminate();
			manager.removeLaunch(launch);
		}
		for (ILaunchConfiguration config : manager.getLaunchConfigurations())
			config.delete();
		// The first true also deletes the contents on disk, and the second forces deletion of
		// resources out of sync with the file system.
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects())
			project.delete(true, true, null);
	}
}
