/*
 * Stands in for the ST-Link server: no probe is here. It reports the probes it was started with and
 * remembers the one a client chose.
 *
 * Run: java stubs/stlinkserver/STLinkServer.java <port> <id>=<usbKey> ...
 * It listens on 127.0.0.1:<port> (0 = any free port) and first prints "listening on <port>".
 * Requests, one line each, answered by lines:
 *   refresh          -> OK
 *   list             -> "<id> <usbKey>" per probe, then END
 *   choose <usbKey>  -> OK (and prints "chosen <usbKey>"), or ERR unknown USB key <usbKey>
 *   chosen           -> the last chosen USB key, or NONE
 * anything else      -> ERR unknown request <line>
 * It serves every connection until the client closes it, and runs until killed.
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the ST-Link server, for the ST-Link client of the plug-in.
 */
public class STLinkServer {

	/** Probe ID to USB key, in the order given. */
	private static final Map<String, String> probes = new LinkedHashMap<>();
	private static String chosen = "NONE";

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: STLinkServer <port> <id>=<usbKey> ...");
			System.exit(2);
		}
		for (int i = 1; i < args.length; i++) {
			String[] probe = args[i].split("=", 2);
			if (probe.length != 2 || probe[0].isEmpty() || probe[1].isEmpty() || probe[0].contains(" ")) {
				System.err.println("bad probe '" + args[i] + "', expected <id>=<usbKey>");
				System.exit(2);
			}
			probes.put(probe[0], probe[1]);
		}
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
			say("listening on " + server.getLocalPort());
			while (true) {
				Socket client = server.accept();
				// A client left open must not keep the others out, so each one gets its own thread.
				Thread thread = new Thread(() -> serve(client));
				thread.setDaemon(true);
				thread.start();
			}
		}
	}

	private static void serve(Socket client) {
		try (client;
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
				Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8)) {
			String line;
			while ((line = in.readLine()) != null) {
				out.write(answer(line.trim()));
				out.flush();
			}
		} catch (IOException e) {
			System.err.println("connection lost: " + e.getMessage());
		}
	}

	private static synchronized String answer(String request) {
		if (request.equals("refresh")) {
			return "OK\n";
		}
		if (request.equals("list")) {
			StringBuilder lines = new StringBuilder();
			probes.forEach((id, usbKey) -> lines.append(id).append(' ').append(usbKey).append('\n'));
			return lines.append("END\n").toString();
		}
		if (request.startsWith("choose ")) {
			String usbKey = request.substring("choose ".length()).trim();
			if (!probes.containsValue(usbKey)) {
				return "ERR unknown USB key " + usbKey + "\n";
			}
			chosen = usbKey;
			say("chosen " + usbKey);
			return "OK\n";
		}
		if (request.equals("chosen")) {
			return chosen + "\n";
		}
		return "ERR unknown request " + request + "\n";
	}

	private static void say(String message) {
		System.out.println(message);
		System.out.flush();
	}
}
