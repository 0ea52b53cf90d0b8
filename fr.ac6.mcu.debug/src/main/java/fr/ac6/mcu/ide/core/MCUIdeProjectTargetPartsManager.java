package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.debug.MCUDebugPlugin;
import fr.ac6.mcu.ide.MCUIdeResources;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Reads and applies the boards selected for a project. They are kept in the project preferences
 * (node "fr.ac6.mcu.ide"): key "board" holds the project's default board name, key
 * "board.&lt;build configuration id&gt;" the board of one build configuration.
 */
public class MCUIdeProjectTargetPartsManager {

	/**
	 * What the board is looked up for. Every usage reads the same per-configuration storage.
	 */
	public enum BoardUsageType {
		PRJ_DEBUG
	}

	private static final String NODE = "fr.ac6.mcu.ide"; //$NON-NLS-1$
	private static final String KEY_BOARD = "board"; //$NON-NLS-1$

	private final IProject project;

	/**
	 * usageType is not kept: every usage reads and writes the same "board.<id>" keys.
	 */
	public MCUIdeProjectTargetPartsManager(IProject project, BoardUsageType usageType) {
		this.project = project;
	}

	/**
	 * Returns the board stored for this build configuration, or null when none (or an unknown one)
	 * is stored.
	 */
	public Board getBoard(IConfiguration configuration) throws CoreException {
		if (configuration == null)
			return null;
		// For a configuration whose id is "cfg.1", the key is "board.cfg.1". A missing entry reads
		// as "".
		String name = getNode().get(KEY_BOARD + '.' + configuration.getId(), ""); //$NON-NLS-1$
		// An empty name means no board is stored, and no lookup is made.
		return name.isEmpty() ? null : MCUIdeResources.getInstance().getBoard(name);
	}

	/**
	 * When applyDefault is set, stores the project's default board for the project's default build
	 * configuration if it has no board yet. The shell is not used: nothing is asked.
	 */
	public void applyBoard(Shell shell, boolean applyDefault) throws CoreException {
		if (!applyDefault)
			return;
		IEclipsePreferences node = getNode();
		String defaultBoard = node.get(KEY_BOARD, ""); //$NON-NLS-1$
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		// Nothing is stored when the project has no default board or is not a managed build
		// project.
		if (defaultBoard.isEmpty() || buildInfo == null)
			return;
		IConfiguration configuration = buildInfo.getDefaultConfiguration();
		if (configuration == null)
			return;
		String key = KEY_BOARD + '.' + configuration.getId();
		// A board already stored for the configuration is never overwritten by the default.
		if (!node.get(key, "").isEmpty()) //$NON-NLS-1$
			return;
		node.put(key, defaultBoard);
		try {
			// Flushing writes the project settings to disk. If it fails, the put stays in the
			// in-memory node and the failure is raised as a CoreException.
			node.flush();
		} catch (BackingStoreException e) {
			throw new CoreException(new Status(IStatus.ERROR, MCUDebugPlugin.PLUGIN_ID, "Cannot store the board of " + project.getName(), e)); //$NON-NLS-1$
		}
	}

	private IEclipsePreferences getNode() {
		return new ProjectScope(project).getNode(NODE);
	}
}
