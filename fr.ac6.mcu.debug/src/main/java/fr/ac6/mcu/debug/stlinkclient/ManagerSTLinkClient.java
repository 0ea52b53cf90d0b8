package fr.ac6.mcu.debug.stlinkclient;

import org.eclipse.core.runtime.CoreException;

/**
 * Opens and closes the connections to the ST-Link server at the port of the plug-in's settings.
 */
public class ManagerSTLinkClient {

	private ManagerSTLinkClient() {
	}

	/**
	 * Connects to the ST-Link server; fails when it cannot be reached.
	 */
	public static STLinkTcpClient openClient() throws CoreException {
		// Each call opens a new connection and reads the port preference again. The caller owns
		// the connection and closes it with closeClient.
		return new STLinkTcpClient(STLinkTcpClient.getSTLinkServerPort());
	}

	/**
	 * Closes a connection returned by {@link #openClient()}; null is ignored.
	 */
	public static void closeClient(STLinkTcpClient client) throws CoreException {
		// Close failures are thrown as a CoreException.
		if (client != null) {
			client.close();
		}
	}
}
