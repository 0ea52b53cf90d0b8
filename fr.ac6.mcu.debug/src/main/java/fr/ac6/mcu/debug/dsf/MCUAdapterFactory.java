/*
 * Builds GDB session adapters for DSF debug sessions, but only for launches that implement
 * IMxUGdbLaunch. It first records the MCU and board named in the launch configuration, then wraps
 * the launch in an MxUSessionAdapter.
 */
package fr.ac6.mcu.debug.dsf;

import fr.ac6.mcu.debug.MCUDebugPlugin;
import fr.ac6.mcu.debug.launching.IMxUGdbLaunch;

import org.eclipse.cdt.dsf.gdb.internal.ui.GdbAdapterFactory;
import org.eclipse.cdt.dsf.gdb.internal.ui.GdbSessionAdapters;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

public class MCUAdapterFactory extends GdbAdapterFactory {

	/**
	 * This method is a specialization of
	 * {@link GdbAdapterFactory#createGdbSessionAdapters(ILaunch, DsfSession)}
	 * to allow IMxUGdbLaunch to get access to
	 * {@link GdbSessionAdapters#getSteppingController()} that is otherwise not
	 * accessible.
	 */
	@Override
	protected GdbSessionAdapters createGdbSessionAdapters(final ILaunch launch, final DsfSession session) {
		// Other launch types get no session adapters from this factory.
		if (!(launch instanceof IMxUGdbLaunch)) {
			return null;
		}

		IMxUGdbLaunch mcuGDBLaunch = (IMxUGdbLaunch) launch;
		ILaunchConfiguration config = launch.getLaunchConfiguration();

		try {
			if (config != null) {
				// Missing attributes default to empty strings; a read failure is printed and the
				// adapter is still created.
				MCUDebugPlugin.setContextMcu(config.getAttribute("DEBBUGER_MCU_NAME", ""));
				MCUDebugPlugin.setContextBoard(config.getAttribute("DEBBUGER_BOARD_NAME", ""));
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}

		return new MxUSessionAdapter(mcuGDBLaunch, session, getAdapterList());
	}
}
