package fr.ac6.mcu.debug.examples;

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
		Display display = PlatformUI.createDisplay();
		PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
			@Override
			public String getInitialWindowPerspectiveId() {
				return "org.eclipse.ui.resourcePerspective"; //$NON-NLS-1$
			}

			@Override
			public void postStartup() {
				display.asyncExec(() -> {
					boolean keepOpen = false;
					try {
						keepOpen = Jobs.run(System.getProperty("job", "")); //$NON-NLS-1$ //$NON-NLS-2$
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (!keepOpen)
						PlatformUI.getWorkbench().close();
				});
			}
		});
		display.dispose();
		return IApplication.EXIT_OK;
	}

	@Override
	public void stop() {
	}
}
