package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.debug.MCUDebugPlugin;
import fr.ac6.mcu.ide.MCUIdeResources;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A board known to the plug-in: its MCU, the debug interface it is wired for and its on-board
 * probe. The references are kept as names and keys and resolved when asked for.
 */
public class Board {

	private final String name;
	private final String mcuName;
	private final String dbgIFKey;
	private final String dbgDEVKey;

	public Board(String name, String mcuName, String dbgIFKey, String dbgDEVKey) {
		this.name = name;
		this.mcuName = mcuName;
		this.dbgIFKey = dbgIFKey;
		this.dbgDEVKey = dbgDEVKey;
	}

	/**
	 * @throws CoreException
	 *             when the board's MCU is unknown
	 */
	public Mcu getMcu() throws CoreException {
		// An unknown name comes back as null here and is turned into a CoreException naming the
		// board, so getMcu never returns null.
		Mcu mcu = MCUIdeResources.getInstance().getMcu(mcuName);
		if (mcu == null)
			throw error("Unknown MCU '" + mcuName + "' for board " + name); //$NON-NLS-1$ //$NON-NLS-2$
		return mcu;
	}

	public String getName() throws CoreException {
		return name;
	}

	/**
	 * @throws CoreException
	 *             when the board's debug interface is unknown
	 */
	public ITargetPart.DebugInterface getDbgIF() throws CoreException {
		// The match ignores case; an unknown or null key gives null, which is then reported with
		// the board's name.
		ITargetPart.DebugInterface dbgIF = ITargetPart.DebugInterface.fromXmlKey(dbgIFKey);
		if (dbgIF == null)
			throw error("Unknown debug interface '" + dbgIFKey + "' for board " + name); //$NON-NLS-1$ //$NON-NLS-2$
		return dbgIF;
	}

	/**
	 * @throws CoreException
	 *             when the board's debug device is unknown
	 */
	public ITargetPart.DebugDevice getDbgDEV() throws CoreException {
		// No null check is needed: DebugDevice.fromXmlKey throws its own CoreException for an
		// unknown key. Legacy keys such as "stlink-v2" are not matched by it.
		return ITargetPart.DebugDevice.fromXmlKey(dbgDEVKey);
	}

	private static CoreException error(String message) {
		return new CoreException(new Status(IStatus.ERROR, MCUDebugPlugin.PLUGIN_ID, message));
	}
}
