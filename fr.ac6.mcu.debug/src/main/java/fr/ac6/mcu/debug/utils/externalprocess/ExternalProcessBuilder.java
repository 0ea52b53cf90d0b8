package fr.ac6.mcu.debug.utils.externalprocess;

import fr.ac6.mcu.debug.utils.externalprocess.ExternalProcessConstants.StreamType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Starts an external process and checks that it got going: it waits until the process writes on
 * a stream or ends, and reports a failed end as an error.
 */
public class ExternalProcessBuilder {

	private final String[] cmd;
	private final String[] envp;
	private final File workDir;

	/**
	 * @param envp
	 *            "NAME=value" entries added to the current environment; null for none
	 */
	public ExternalProcessBuilder(String[] cmd, String[] envp, File workDir) {
		this.cmd = cmd;
		this.envp = envp;
		this.workDir = workDir;
	}

	/**
	 * Starts the process, then waits at most waitSeconds until it has written on the given stream
	 * (which is left unread) or has ended.
	 *
	 * @return the process, running or ended with status 0
	 * @throws CoreException
	 *             with the plug-in id and error code, when the process ended with another status;
	 *             the message holds the command, the status and what the process wrote on the
	 *             stream
	 */
	public Process start(String pluginId, int errorCode, int waitSeconds, StreamType streamType)
			throws IOException, CoreException, InterruptedException {
		// ProcessBuilder starts from a copy of the current environment, so the envp entries add to
		// it or override it.
		ProcessBuilder builder = new ProcessBuilder(cmd).directory(workDir);
		if (envp != null) {
			for (String entry : envp) {
				int separator = entry.indexOf('=');
				// Entries with no '=' or an empty name are skipped. The value is split at the
				// first '=' only, so it may itself hold '='.
				if (separator > 0)
					builder.environment().put(entry.substring(0, separator), entry.substring(separator + 1));
			}
		}
		Process process = builder.start();
		// Only this stream counts as a sign of life. Output on the other stream is neither watched
		// nor read.
		InputStream stream = streamType == StreamType.STDOUT ? process.getInputStream() : process.getErrorStream();

		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(waitSeconds);
		// Polls every 50 ms. The loop ends by itself only once the process has ended. A
		// waitSeconds of 0 or less still waits one 50 ms poll before returning a running process.
		while (!process.waitFor(50, TimeUnit.MILLISECONDS)) {
			if (stream.available() > 0 || System.nanoTime() >= deadline)
				return process;
		}
		// Reached only after waitFor returned true, so exitValue cannot throw here.
		if (process.exitValue() != 0) {
			// The process has ended, so this read stops at end of stream and cannot block on a
			// live writer.
			String text = new String(stream.readAllBytes(), Charset.defaultCharset()).trim();
			throw new CoreException(new Status(IStatus.ERROR, pluginId, errorCode,
					String.join(" ", cmd) + " exited with " + process.exitValue() + ": " + text, null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return process;
	}
}
