// Stand-in for Eclipse CDT: the debugger command queue
package org.eclipse.cdt.dsf.debug.service.command;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;

/**
 * Sends commands to the debugger. Call on the session executor.
 */
public interface ICommandControl {

	/** Queues the command; the monitor receives its result */
	<V extends ICommandResult> ICommandToken queueCommand(ICommand<V> command, DataRequestMonitor<V> rm);
}
