// Stand-in for Eclipse CDT: the result of a GDB/MI command
package org.eclipse.cdt.dsf.mi.service.command.output;

import org.eclipse.cdt.dsf.debug.service.command.ICommandResult;

/**
 * The result of a GDB command ("done").
 */
public class MIInfo implements ICommandResult {
}
