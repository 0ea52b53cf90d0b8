// Stand-in for Eclipse CDT: the core plug-in (org.eclipse.cdt.core) and activator of the stand-in bundle
package org.eclipse.cdt.core;

import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.internal.core.CProjectSettings;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.osgi.framework.BundleContext;

/**
 * Activator of the CDT stand-in bundle. On start it sets the default GDB command that CDT's GDB
 * plug-in would define ({@code defaultGdbCommand} = {@code gdb} in the default scope of
 * {@code org.eclipse.cdt.dsf.gdb}). It owns the one console used for builds and flashing.
 */
public class CCorePlugin extends Plugin {

	public static final String PLUGIN_ID = "org.eclipse.cdt.core"; //$NON-NLS-1$

	private static CCorePlugin fgPlugin;

	private IConsole fConsole;

	public static CCorePlugin getDefault() {
		return fgPlugin;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		fgPlugin = this;
		DefaultScope.INSTANCE.getNode("org.eclipse.cdt.dsf.gdb").put("defaultGdbCommand", "gdb"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		fgPlugin = null;
		super.stop(context);
	}

	/**
	 * Returns the console of this plug-in: one shared console whose output, info and error streams are
	 * the same {@link ConsoleOutputStream}, echoed to System.out.
	 */
	public synchronized IConsole getConsole() {
		if (fConsole == null) {
			ConsoleOutputStream stream = new ConsoleOutputStream();
			fConsole = new IConsole() {
				@Override
				public void start(IProject project) {
					// A new run starts with an empty console, as CDT's build console does by default
					stream.readBuffer();
				}

				@Override
				public ConsoleOutputStream getOutputStream() {
					return stream;
				}

				@Override
				public ConsoleOutputStream getInfoStream() {
					return stream;
				}

				@Override
				public ConsoleOutputStream getErrorStream() {
					return stream;
				}
			};
		}
		return fConsole;
	}

	/**
	 * Returns the description read from the project's {@code .cproject}, or null without one.
	 */
	public ICProjectDescription getProjectDescription(IProject project) {
		return CProjectSettings.read(project);
	}
}
