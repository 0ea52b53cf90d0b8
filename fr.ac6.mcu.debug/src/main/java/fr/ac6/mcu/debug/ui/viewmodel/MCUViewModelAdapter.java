/*
 * Creates the GDB view model adapter of an MCU debug session, passing the session and stepping
 * controller to the GDB adapter unchanged.
 */
package fr.ac6.mcu.debug.ui.viewmodel;

import org.eclipse.cdt.dsf.debug.ui.viewmodel.SteppingController;
import org.eclipse.cdt.dsf.gdb.internal.ui.viewmodel.GdbViewModelAdapter;
import org.eclipse.cdt.dsf.service.DsfSession;

/**
 * View model adapter of an MCU debug session.
 */
@SuppressWarnings("restriction")
public class MCUViewModelAdapter extends GdbViewModelAdapter {

	public MCUViewModelAdapter(DsfSession session, SteppingController controller) {
		super(session, controller);
	}
}
