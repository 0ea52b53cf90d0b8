package fr.ac6.mcu.debug.examples;

import java.util.concurrent.Callable;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * The example: starts the workbench as the IDE does, then runs the job named by the system
 * property "job" (see {@link Jobs}) and prints what came back. Jobs that show a window leave the
 * workbench open until it is closed; the others close it when done.
 */
public class ExampleApplication implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws Exception {
		// An unset "job" property becomes the empty string, which no case matches, so the job list
		// is printed and the workbench closes.
		runInWorkbench(() -> Jobs.run(System.getProperty("job", ""))); //$NON-NLS-1$ //$NON-NLS-2$
		return IApplication.EXIT_OK;
	}

	/**
	 * Starts the workbench and, once it is up, runs the job in its UI thread; the workbench is
	 * closed after the job unless the job returns true.
	 */
	public static void runInWorkbench(Callable<Boolean> job) {
		Display display = PlatformUI.createDisplay();
		PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
			@Override
			public String getInitialWindowPerspectiveId() {
				return "org.eclipse.ui.resourcePerspective"; //$NON-NLS-1$
			}

			@Override
			public void postStartup() {
				// postStartup runs before the event loop starts; asyncExec defers the job until
				// the loop dispatches it, so the job runs in the UI thread with the window already
				// up.
				display.asyncExec(() -> {
					boolean keepOpen = false;
					try {
						keepOpen = job.call();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// A job that threw counts as not keeping the window open.
					if (!keepOpen)
						PlatformUI.getWorkbench().close();
				});
			}
		});
		// createAndRunWorkbench returns only once the workbench has closed, so the display is
		// disposed after its last window.
		display.dispose();
	}

	@Override
	public void stop() {
	}
}
