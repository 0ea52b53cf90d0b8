// Stand-in for Eclipse CDT: a GDB command-line command
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

/**
 * A command typed as on GDB's command line, e.g. "monitor reset halt".
 */
public class CLICommand<V extends MIInfo> implements ICommand<V> {

	private final IDMContext fContext;

	private final String fOperation;

	public CLICommand(IDMContext context, String operation) {
		fContext = context;
		fOperation = operation;
	}

	@Override
	public IDMContext getContext() {
		return fContext;
	}

	/** The command line */
	public String getOperation() {
		return fOperation;
	}

	@Override
	public String toString() {
		return fOperation;
	}
}
