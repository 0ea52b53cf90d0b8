// Stand-in for Eclipse CDT: the view model adapter of a GDB session
package org.eclipse.cdt.dsf.gdb.internal.ui.viewmodel;

import org.eclipse.cdt.dsf.debug.ui.viewmodel.SteppingController;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputUpdate;

/**
 * Gives the debug views their input for an element of a GDB session: the element itself.
 */
@SuppressWarnings("restriction")
public class GdbViewModelAdapter implements IViewerInputProvider {

	/**
	 * @param session            the session whose elements are shown
	 * @param steppingController the session's stepping controller
	 */
	public GdbViewModelAdapter(DsfSession session, SteppingController steppingController) {
	}

	@Override
	public void update(IViewerInputUpdate update) {
		update.setInputElement(update.getElement());
		update.done();
	}

	/** Called when the session's adapters are disposed */
	public void dispose() {
	}
}
