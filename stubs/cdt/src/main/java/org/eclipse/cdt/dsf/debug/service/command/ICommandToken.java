// Stand-in for Eclipse CDT: the token of a queued debugger command
package org.eclipse.cdt.dsf.debug.service.command;

/**
 * Stands for a queued command.
 */
public interface ICommandToken {

	ICommand<? extends ICommandResult> getCommand();
}
