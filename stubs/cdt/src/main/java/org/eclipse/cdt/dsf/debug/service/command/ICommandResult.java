// Stand-in for Eclipse CDT: the result of a debugger command
package org.eclipse.cdt.dsf.debug.service.command;

/**
 * The result of a debugger command.
 */
public interface ICommandResult {
}
