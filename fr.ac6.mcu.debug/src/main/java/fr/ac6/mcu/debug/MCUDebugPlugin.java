package fr.ac6.mcu.debug;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

import fr.ac6.mcu.debug.launching.MCUGDBJtagDSFLaunchConfigurationDelegate;

/**
 * Activator of the MCU debug plug-in. It also keeps the MCU and board of the current debug
 * context, which the session adapters publish and the register views read.
 */
public class MCUDebugPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "fr.ac6.mcu.debug"; //$NON-NLS-1$

	private static final String STLINK_SETTINGS_SECTION = "STLink"; //$NON-NLS-1$

	private static MCUDebugPlugin plugin;

	/**
	 * These start empty rather than null and are static, so the whole workbench shares one value
	 * and the last one published wins.
	 */
	private static String contextMcu = ""; //$NON-NLS-1$
	private static String contextBoard = ""; //$NON-NLS-1$

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static MCUDebugPlugin getDefault() {
		return plugin;
	}

	/**
	 * This is only valid between start and stop; plugin is null outside that span.
	 */
	public static BundleContext getBundleContext() {
		return plugin.getBundle().getBundleContext();
	}

	public static void log(IStatus status) {
		plugin.getLog().log(status);
	}

	public static String getContextMcu() {
		return contextMcu;
	}

	public static void setContextMcu(String mcu) {
		contextMcu = mcu;
	}

	public static String getContextBoard() {
		return contextBoard;
	}

	public static void setContextBoard(String board) {
		contextBoard = board;
	}

	/**
	 * Returns the workspace project of that name, or null when there is none.
	 */
	public static IProject getIProject(String name) {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		return project.exists() ? project : null;
	}

	/**
	 * A configuration is an MCU one when its project is an open project for which the MCU
	 * project wizard chose a board.
	 */
	public static boolean isMCUProject(ILaunchConfiguration configuration) {
		IProject project = MCUGDBJtagDSFLaunchConfigurationDelegate.getProject(configuration);
		// An absent or empty "board" value in the project's "fr.ac6.mcu.ide" preferences means the
		// project is not an MCU project.
		return project != null && project.isOpen()
				&& !new ProjectScope(project).getNode("fr.ac6.mcu.ide").get("board", "").isEmpty(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * The settings of the known ST-Link probes: one section per probe ID.
	 */
	public static IDialogSettings getSTLinkDialogSettings() {
		IDialogSettings settings = plugin.getDialogSettings();
		IDialogSettings section = settings.getSection(STLINK_SETTINGS_SECTION);
		// The section is created on first use, so callers never get null.
		return section != null ? section : settings.addNewSection(STLINK_SETTINGS_SECTION);
	}
}
