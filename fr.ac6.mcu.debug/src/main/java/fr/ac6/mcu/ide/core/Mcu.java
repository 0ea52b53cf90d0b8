package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.debug.MCUDebugPlugin;
import fr.ac6.mcu.ide.core.svd.Device;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A microcontroller known to the plug-in: its OpenOCD target script, its CMSIS-SVD file and the
 * debug interfaces it supports. The CMSIS-SVD device is loaded on demand and kept here.
 */
public class Mcu implements ITargetPart {

	private final String name;
	private final String svdFile;
	private final String openOcdTarget;
	private final List<String> dbgIFKeys;
	private Device device;

	/**
	 * @param svdFile
	 *            the CMSIS-SVD file name under data/svd, "" when the MCU has none
	 * @param dbgIFKeys
	 *            the XML keys of the supported debug interfaces
	 */
	public Mcu(String name, String svdFile, String openOcdTarget, List<String> dbgIFKeys) {
		this.name = name;
		this.svdFile = svdFile;
		this.openOcdTarget = openOcdTarget;
		// The list is wrapped, not copied: later changes to the list passed in show through. A
		// null list throws NullPointerException here.
		this.dbgIFKeys = Collections.unmodifiableList(dbgIFKeys);
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * @throws CoreException
	 *             when an interface key of this MCU is unknown
	 */
	public Set<DebugInterface> getDbgIFSet() throws CoreException {
		// An EnumSet iterates in declaration order (SWD before JTAG) and drops repeated keys. An
		// MCU with no keys gets an empty set, and the first unknown key aborts the whole call.
		Set<DebugInterface> set = EnumSet.noneOf(DebugInterface.class);
		for (String key : dbgIFKeys) {
			DebugInterface dbgIF = DebugInterface.fromXmlKey(key);
			if (dbgIF == null)
				throw new CoreException(new Status(IStatus.ERROR, MCUDebugPlugin.PLUGIN_ID,
						"Unknown debug interface '" + key + "' for MCU " + name)); //$NON-NLS-1$ //$NON-NLS-2$
			set.add(dbgIF);
		}
		return set;
	}

	/**
	 * Returns the OpenOCD target script, e.g. "target/stm32f4x.cfg".
	 */
	public String getOpenOcdTarget() {
		return openOcdTarget;
	}

	/**
	 * Returns the CMSIS-SVD file name, "" when the MCU has none.
	 */
	public String getSvdFile() {
		return svdFile;
	}

	/**
	 * Returns the loaded device, or an empty device (named "") while none is loaded.
	 */
	public Device getSvd() {
		// This never returns null, and gives a new empty Device on each call while none is loaded.
		// getDevice returns null instead, so callers can tell the two cases apart.
		return device != null ? device : new Device();
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	@Override
	public Device getDevice() {
		return device;
	}
}
