/*
 * Runs this bundle's JUnit 4 test classes inside the workbench and turns the outcome into the
 * application's exit code. start hands runTests to ExampleApplication.runInWorkbench and reads the
 * failure count back through a one-element array. runTests collects the matching classes, runs
 * them, prints each failure and a summary, and returns a count that start maps to EXIT_OK or 1.
 */
package fr.ac6.mcu.debug.tests;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import fr.ac6.mcu.debug.examples.ExampleApplication;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Starts the workbench and runs, in its UI thread, every *Test class of this bundle (or only
 * those whose name contains the system property "test") with JUnit 4.
 */
public class TestApplication implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws Exception {
		// Starts at 1, so if the callback never runs, start returns 1 rather than EXIT_OK. The
		// array lets the lambda store its result, since a lambda cannot assign a local variable.
		int[] failed = { 1 };
		ExampleApplication.runInWorkbench(() -> {
			failed[0] = runTests();
			return false;
		});
		return failed[0] == 0 ? IApplication.EXIT_OK : Integer.valueOf(1);
	}

	private int runTests() {
		Bundle bundle = FrameworkUtil.getBundle(getClass());
		String filter = System.getProperty("test", ""); //$NON-NLS-1$ //$NON-NLS-2$
		List<Class<?>> classes = new ArrayList<>();
		// findEntries searches the bundle recursively from its root and may return null when
		// nothing matches, hence the null check.
		for (Enumeration<URL> e = bundle.findEntries("/", "*Test.class", true); e != null && e.hasMoreElements();) { //$NON-NLS-1$ //$NON-NLS-2$
			String path = e.nextElement().getPath();
			// Drops the leading slash and the ".class" suffix and turns slashes into dots, e.g.
			// "/a/b/FooTest.class" gives "a.b.FooTest".
			String name = path.substring(1, path.length() - ".class".length()).replace('/', '.'); //$NON-NLS-1$
			// An empty filter matches every name. Names containing "$" are nested or anonymous
			// classes, which are left out.
			if (name.contains(filter) && !name.contains("$")) { //$NON-NLS-1$
				try {
					classes.add(bundle.loadClass(name));
				} catch (ClassNotFoundException ex) {
					throw new IllegalStateException(ex);
				}
			}
		}
		Result result = JUnitCore.runClasses(classes.toArray(new Class<?>[0]));
		for (Failure failure : result.getFailures()) {
			System.out.println("FAILED " + failure.getTestHeader()); //$NON-NLS-1$
			System.out.println(failure.getTrace());
		}
		System.out.println((result.getRunCount() - result.getFailureCount()) + " passed, " + result.getFailureCount() + " failed"); //$NON-NLS-1$ //$NON-NLS-2$
		// When no test ran, 1 is returned so that an empty selection counts as a failure.
		// Otherwise the failure count is returned, so 0 means tests ran and all passed.
		return result.getRunCount() == 0 ? 1 : result.getFailureCount();
	}

	@Override
	public void stop() {
	}
}
