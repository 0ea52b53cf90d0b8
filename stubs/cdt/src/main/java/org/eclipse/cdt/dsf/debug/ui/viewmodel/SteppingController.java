// Stand-in for Eclipse CDT: the stepping controller of a debug session's views
package org.eclipse.cdt.dsf.debug.ui.viewmodel;

import org.eclipse.cdt.dsf.service.DsfSession;

/**
 * Paces the stepping requests of a session's views. The emulated GDB does not step, so the
 * stand-in has nothing to pace.
 */
public class SteppingController {

	/**
	 * The session is ignored here; CDT's controller keeps it and listens to the session's service
	 * events.
	 */
	public SteppingController(DsfSession session) {
	}

	/** Ends the controller with its session adapters */
	public void dispose() {
	}
}
