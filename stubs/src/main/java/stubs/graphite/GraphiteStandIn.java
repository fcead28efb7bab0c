// Stand-in for a Graphite server (its plaintext port), to which the server's Graphite metrics reporter
// sends (driven.monitoring.graphite.host.name / .port): it keeps the lines it receives.
package stubs.graphite;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GraphiteStandIn implements Closeable {

	/** The lines received: "name value timestamp". */
	public final List<String> lines = Collections.synchronizedList(new ArrayList<>());
	private final ServerSocket socket;

	public GraphiteStandIn() throws IOException {
		this(0);
	}

	/** On localhost:port (0 picks a free port). */
	public GraphiteStandIn(int port) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			try {
				while (true)
					try (Socket client = socket.accept()) {
						new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).lines().forEach(lines::add);
					}
			} catch (IOException closed) {
				// the stand-in is closed
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/** Port; prints the lines it receives. */
	public static void main(String[] args) throws Exception {
		GraphiteStandIn graphite = new GraphiteStandIn(Integer.parseInt(args[0]));
		System.out.println("Graphite stand-in on localhost:" + graphite.port());
		for (int printed = 0;; Thread.sleep(1000))
			while (printed < graphite.lines.size())
				System.out.println(graphite.lines.get(printed++));
	}

	public int port() {
		return socket.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
