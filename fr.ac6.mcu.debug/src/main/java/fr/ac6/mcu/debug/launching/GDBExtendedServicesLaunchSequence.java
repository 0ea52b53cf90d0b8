package fr.ac6.mcu.debug.launching;

import org.eclipse.cdt.dsf.gdb.launching.ServicesLaunchSequence;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Starts the GDB services of an MCU launch through the services factory set on the launch.
 */
public class GDBExtendedServicesLaunchSequence extends ServicesLaunchSequence {

	public GDBExtendedServicesLaunchSequence(DsfSession session, IMxUGdbLaunch launch, IProgressMonitor pm) {
		// The superclass gets the wrapped GdbLaunch, not the IMxUGdbLaunch.
		super(session, launch.getGDBLaunch(), pm);
	}
}
