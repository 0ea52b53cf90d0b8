package fr.ac6.mcu.debug.service;

import org.eclipse.cdt.dsf.gdb.service.GdbDebugServicesFactory;

/**
 * Creates the GDB services of an MCU debug session.
 */
public class GDBExtendedDebugServicesFactory extends GdbDebugServicesFactory {

	public GDBExtendedDebugServicesFactory(String version) {
		// The version is passed on unchanged; the base factory chooses its services from it.
		super(version);
	}
}
