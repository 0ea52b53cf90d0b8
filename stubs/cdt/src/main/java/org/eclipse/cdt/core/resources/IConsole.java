// Stand-in for Eclipse CDT: the build console interface
package org.eclipse.cdt.core.resources;

import org.eclipse.cdt.core.ConsoleOutputStream;
import org.eclipse.core.resources.IProject;

/**
 * A console a build writes to.
 */
public interface IConsole {

	/** Starts a new run for the project */
	void start(IProject project);

	ConsoleOutputStream getOutputStream();

	ConsoleOutputStream getInfoStream();

	ConsoleOutputStream getErrorStream();
}
