package fr.ac6.mcu.debug.commands;

import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.commands.IRestartHandler;

/**
 * Restarts the program of a GDB session: the target is reset, then runs again from the start.
 */
public class GdbRestartHandler extends DsfResetHandler implements IRestartHandler {

	public GdbRestartHandler(DsfSession session, GdbLaunch launch) {
		super(session, launch);
	}

	@Override
	protected String[] getCommands() {
		// "continue" is sent only after the reset succeeded, so the target runs again from the
		// reset state.
		return new String[] { "monitor reset halt", "continue" }; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
