// Stand-in for Eclipse CDT: the GDB command control service
package org.eclipse.cdt.dsf.gdb.service.command;

import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;

/**
 * The command control of a GDB session.
 */
public interface IGDBControl extends ICommandControlService {

	/** Ends the launch: GDB is connected to the target, which is halted. Call on the executor. */
	void completeInitialization(RequestMonitorWithProgress rm);
}
