// Stand-in for Eclipse CDT: the command launcher interface
package org.eclipse.cdt.core;

import java.io.OutputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Runs an external command and copies its output.
 */
public interface ICommandLauncher {

	/** waitAndRead: the command ran to its end */
	int OK = 0;
	/** waitAndRead: the command was stopped because the monitor was cancelled */
	int COMMAND_CANCELED = 1;
	/** waitAndRead: no command was started */
	int ILLEGAL_COMMAND = -1;

	/**
	 * Starts the command. {@code env} null inherits the current environment; otherwise its
	 * "NAME=value" entries are added to it.
	 */
	Process execute(IPath commandPath, String[] args, String[] env, IPath workingDirectory, IProgressMonitor monitor)
			throws CoreException;

	/**
	 * Copies the started command's output to {@code out} and {@code err} until it ends, and returns
	 * {@link #OK}, {@link #COMMAND_CANCELED} or {@link #ILLEGAL_COMMAND}.
	 */
	int waitAndRead(OutputStream out, OutputStream err, IProgressMonitor monitor);

	/** The last command line, command and arguments separated by spaces */
	String getCommandLine();

	/** The last command and its arguments, command first */
	String[] getCommandArgs();
}
