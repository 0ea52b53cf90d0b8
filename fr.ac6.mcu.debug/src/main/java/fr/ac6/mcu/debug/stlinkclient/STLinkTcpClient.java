package fr.ac6.mcu.debug.stlinkclient;

import fr.ac6.mcu.debug.MCUDebugPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.InstanceScope;

/**
 * TCP client of the ST-Link server running on this machine. The server's installation folder and
 * port are instance preferences of the plug-in.
 * <p>
 * Protocol: one request line, UTF-8, answered by lines:
 * <ul>
 * <li>{@code refresh} → {@code OK} (the server scans its probes again)</li>
 * <li>{@code list} → one {@code <id> <usbKey>} line per probe, then {@code END}</li>
 * <li>{@code choose <usbKey>} → {@code OK}</li>
 * </ul>
 * A failed request is answered by {@code ERR <reason>}.
 */
public class STLinkTcpClient {

	/** Preference node holding the ST-Link server settings. */
	public static final String PREFERENCE_NODE = "fr.ac6.mcu.debug"; //$NON-NLS-1$
	/** Preference key of the server's installation folder; unset or empty when not installed. */
	public static final String PREFERENCE_LOCATION = "stlinkserver.location"; //$NON-NLS-1$
	/** Preference key of the server's TCP port (int). */
	public static final String PREFERENCE_PORT = "stlinkserver.port"; //$NON-NLS-1$
	/** Port used when the port preference is unset. */
	public static final int DEFAULT_PORT = 7184;

	/**
	 * Only a server on this machine is reached.
	 */
	private static final String HOST = "localhost"; //$NON-NLS-1$
	private static final int CONNECT_TIMEOUT_MS = 2000;
	/**
	 * Without a read timeout, a silent server would block readLine forever. Instead it fails after
	 * 5 s with "No answer".
	 */
	private static final int READ_TIMEOUT_MS = 5000;

	private final Socket socket;
	private final BufferedReader in;
	private final Writer out;

	/**
	 * Connects to the ST-Link server listening on the given port of this machine.
	 */
	public STLinkTcpClient(int port) throws CoreException {
		// The socket is created before connecting, so it can be closed when the connection fails.
		socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(HOST, port), CONNECT_TIMEOUT_MS);
			socket.setSoTimeout(READ_TIMEOUT_MS);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// Releases the socket before reporting the failure.
			closeQuietly();
			throw error("Cannot connect to the ST-Link server on " + HOST + ":" + port, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Returns the installation folder of the ST-Link server, or null when it is not installed.
	 */
	public static String getSTLinkServerLocation() {
		String location = InstanceScope.INSTANCE.getNode(PREFERENCE_NODE).get(PREFERENCE_LOCATION, null);
		// An empty location counts as not installed.
		return (location == null || location.isEmpty()) ? null : location;
	}

	/**
	 * Returns the TCP port of the ST-Link server.
	 */
	public static int getSTLinkServerPort() {
		// An unset or non-integer preference gives DEFAULT_PORT.
		return InstanceScope.INSTANCE.getNode(PREFERENCE_NODE).getInt(PREFERENCE_PORT, DEFAULT_PORT);
	}

	/**
	 * Asks the server to scan its probes again.
	 */
	public void refresh() throws CoreException {
		expectOk("refresh", request("refresh")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Returns the probes the server reports, each as {id, usbKey}.
	 */
	public List<String[]> get_stlink_list() throws CoreException {
		List<String[]> stlinks = new ArrayList<>();
		String line = request("list"); //$NON-NLS-1$
		// Reads until END. A line splits at its first space, so "17 usb key" gives {"17", "usb
		// key"}. A line without a space is an error. "ERR busy" also splits in two, hence the
		// explicit ERR check.
		while (!"END".equals(line)) { //$NON-NLS-1$
			String[] probe = line.split(" ", 2); //$NON-NLS-1$
			if (line.startsWith("ERR") || probe.length != 2) { //$NON-NLS-1$
				throw error("ST-Link server: bad answer to list: " + line, null); //$NON-NLS-1$
			}
			stlinks.add(probe);
			// If the connection closes before END, a CoreException is thrown.
			line = readLine();
		}
		return stlinks;
	}

	/**
	 * Selects on the server the probe of that USB key.
	 */
	public void choose_stlink(String usbKey) throws CoreException {
		expectOk("choose", request("choose " + usbKey)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Closes the connection to the server.
	 */
	public void close() throws CoreException {
		try {
			// Closing the socket also closes its reader and writer.
			socket.close();
		} catch (IOException e) {
			throw error("Cannot close the connection to the ST-Link server", e); //$NON-NLS-1$
		}
	}

	private String request(String command) throws CoreException {
		try {
			// The newline ends the request. The flush is needed because the writer buffers.
			out.write(command + "\n"); //$NON-NLS-1$
			out.flush();
		} catch (IOException e) {
			throw error("Cannot send '" + command + "' to the ST-Link server", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return readLine();
	}

	private String readLine() throws CoreException {
		try {
			String line = in.readLine();
			if (line == null) {
				throw new IOException("connection closed"); //$NON-NLS-1$
			}
			return line;
		} catch (IOException e) {
			throw error("No answer from the ST-Link server", e); //$NON-NLS-1$
		}
	}

	private static void expectOk(String command, String answer) throws CoreException {
		// The answer is never null, because readLine throws on a closed connection. Any text other
		// than OK, ERR included, is a refusal.
		if (!"OK".equals(answer)) { //$NON-NLS-1$
			throw error("ST-Link server refused " + command + ": " + answer, null); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private void closeQuietly() {
		try {
			socket.close();
		} catch (IOException e) {
			// nothing more to release
		}
	}

	private static CoreException error(String message, Throwable cause) {
		return new CoreException(new Status(IStatus.ERROR, MCUDebugPlugin.PLUGIN_ID, message, cause));
	}
}
