// Stand-in for Eclipse CDT: the helper that runs a build command into the build console
package org.eclipse.cdt.internal.core;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.eclipse.cdt.core.ErrorParserManager;
import org.eclipse.cdt.core.ICommandLauncher;
import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Runs one command of a project through an {@link ICommandLauncher} and copies its output to a
 * console. Order of use: setLaunchParameters, prepareStreams, greeting, build, close, goodbye.
 */
public class BuildRunnerHelper implements Closeable {

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss"); //$NON-NLS-1$

	private final IProject fProject;

	private ICommandLauncher fLauncher;

	private IPath fCommand;

	private String[] fArgs;

	private URI fWorkingDirectoryURI;

	private String[] fEnvp;

	private IConsole fConsole;

	private OutputStream fStdout;

	private OutputStream fStderr;

	private long fStartTime = System.currentTimeMillis();

	public BuildRunnerHelper(IProject project) {
		fProject = project;
	}

	/**
	 * @param envp "NAME=value" entries added to the current environment, or null
	 */
	public void setLaunchParameters(ICommandLauncher launcher, IPath command, String[] args, URI workingDirectoryURI,
			String[] envp) {
		fLauncher = launcher;
		fCommand = command;
		fArgs = args;
		fWorkingDirectoryURI = workingDirectoryURI;
		fEnvp = envp;
	}

	/**
	 * Takes the console's streams for the build's output. No error or output parsers are run by the
	 * stand-in, so {@code epm} and {@code buildOutputParsers} (may be null) are not used.
	 */
	public void prepareStreams(ErrorParserManager epm, List<?> buildOutputParsers, IConsole console,
			IProgressMonitor monitor) throws CoreException {
		fConsole = console;
		fStdout = console.getOutputStream();
		fStderr = console.getErrorStream();
	}

	/** Prints "HH:mm:ss **** message ****" to the console */
	public void greeting(String message) {
		fStartTime = System.currentTimeMillis();
		printInfo("**** " + message + " ****"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Runs the command in the working folder, prints its command line and copies its output to the
	 * console. Returns the command's exit status, or the launcher's state when it was cancelled.
	 */
	public int build(IProgressMonitor monitor) throws CoreException {
		if (fStdout == null) {
			throw new IllegalStateException("prepareStreams was not called"); //$NON-NLS-1$
		}
		IPath workingDirectory = fWorkingDirectoryURI == null ? null
				: new Path(new File(fWorkingDirectoryURI).getAbsolutePath());
		Process process = fLauncher.execute(fCommand, fArgs, fEnvp, workingDirectory, monitor);
		printInfo(fLauncher.getCommandLine());
		try {
			process.getOutputStream().close();
		} catch (IOException e) {
			// The command does not read its input anyway
		}
		int state = fLauncher.waitAndRead(fStdout, fStderr, monitor);
		return state == ICommandLauncher.OK ? process.exitValue() : state;
	}

	/** Flushes and releases the build's streams; calling it again does nothing. */
	@Override
	public void close() throws IOException {
		if (fStdout != null) {
			fStdout.flush();
			fStderr.flush();
			fStdout = null;
			fStderr = null;
		}
	}

	/** Prints the time since the greeting to the console; harmless after close. */
	public void goodbye() {
		printInfo("Finished " + (fProject == null ? "" : fProject.getName() + " ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ "(took " + (System.currentTimeMillis() - fStartTime) + " ms)"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void printInfo(String line) {
		if (fConsole != null) {
			OutputStream info = fConsole.getInfoStream();
			try {
				info.write((LocalTime.now().format(TIME) + " " + line + System.lineSeparator()).getBytes(Charset.defaultCharset())); //$NON-NLS-1$
				info.flush();
			} catch (IOException e) {
				// The console does not fail
			}
		}
	}
}
