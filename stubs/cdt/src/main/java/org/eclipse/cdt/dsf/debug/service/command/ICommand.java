// Stand-in for Eclipse CDT: a debugger command
package org.eclipse.cdt.dsf.debug.service.command;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

/**
 * A command for the debugger, whose result is a {@code V}.
 */
public interface ICommand<V extends ICommandResult> {

	/** The context the command applies to */
	IDMContext getContext();
}
