// Stand-in for Eclipse CDT: the command launcher
package org.eclipse.cdt.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Runs the command as an operating-system process ({@link ProcessBuilder}).
 */
public class CommandLauncher implements ICommandLauncher {

	private String[] fCommandArgs = new String[0];

	private Process fProcess;

	public CommandLauncher() {
	}

	@Override
	public Process execute(IPath commandPath, String[] args, String[] env, IPath workingDirectory,
			IProgressMonitor monitor) throws CoreException {
		List<String> command = new ArrayList<>();
		command.add(commandPath.toOSString());
		if (args != null) {
			command.addAll(Arrays.asList(args));
		}
		fCommandArgs = command.toArray(new String[0]);
		ProcessBuilder builder = new ProcessBuilder(command);
		if (workingDirectory != null) {
			builder.directory(workingDirectory.toFile());
		}
		// Each "NAME=value" entry is added to the inherited environment, and an entry with no name
		// before its '=' is skipped, unlike CDT, whose launcher passes the array on to the new
		// process as its entire environment.
		if (env != null) {
			Map<String, String> environment = builder.environment();
			for (String entry : env) {
				int eq = entry.indexOf('=');
				if (eq > 0) {
					environment.put(entry.substring(0, eq), entry.substring(eq + 1));
				}
			}
		}
		try {
			fProcess = builder.start();
			return fProcess;
		} catch (IOException e) {
			fProcess = null;
			throw new CoreException(new Status(IStatus.ERROR, CCorePlugin.PLUGIN_ID, "Cannot run program \"" //$NON-NLS-1$
					+ commandPath.toOSString() + "\": " + e.getMessage(), e)); //$NON-NLS-1$
		}
	}

	@Override
	public int waitAndRead(OutputStream out, OutputStream err, IProgressMonitor monitor) {
		Process process = fProcess;
		if (process == null) {
			return ILLEGAL_COMMAND;
		}
		Thread outCopier = copy(process.getInputStream(), out);
		Thread errCopier = copy(process.getErrorStream(), err);
		try {
			while (!process.waitFor(100, TimeUnit.MILLISECONDS)) {
				if (monitor != null && monitor.isCanceled()) {
					process.destroy();
					outCopier.join(1000);
					errCopier.join(1000);
					return COMMAND_CANCELED;
				}
			}
			outCopier.join();
			errCopier.join();
			return OK;
		} catch (InterruptedException e) {
			process.destroy();
			Thread.currentThread().interrupt();
			return COMMAND_CANCELED;
		}
	}

	private static Thread copy(InputStream in, OutputStream out) {
		Thread copier = new Thread(() -> {
			try (in) {
				in.transferTo(out);
				out.flush();
			} catch (IOException e) {
				// The process ended or was destroyed: nothing more to copy
			}
		}, "Command output copier"); //$NON-NLS-1$
		copier.setDaemon(true);
		copier.start();
		return copier;
	}

	@Override
	public String getCommandLine() {
		return String.join(" ", fCommandArgs); //$NON-NLS-1$
	}

	@Override
	public String[] getCommandArgs() {
		return fCommandArgs.clone();
	}
}
