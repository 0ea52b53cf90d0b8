// Stand-in for Eclipse CDT: the debugger command service
package org.eclipse.cdt.dsf.debug.service.command;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMEvent;
import org.eclipse.cdt.dsf.service.IDsfService;

/**
 * The service sending commands to the debugger of a session.
 */
public interface ICommandControlService extends ICommandControl, IDsfService {

	/** The debugger connection */
	interface ICommandControlDMContext extends IDMContext {
	}

	/** The debugger connection was shut down */
	interface ICommandControlShutdownDMEvent extends IDMEvent<ICommandControlDMContext> {
	}

	/** The context of the debugger connection */
	ICommandControlDMContext getContext();
}
