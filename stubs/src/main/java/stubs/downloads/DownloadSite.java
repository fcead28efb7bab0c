// Stand-in for the download site that the server's update check (driven.server.util.Update) asks for
// <driven.update.url>/latest.properties: it answers driven.server.version=<latest> (404 while latest
// is null) and keeps the request of each check.
package stubs.downloads;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

public class DownloadSite implements Closeable {

	public volatile String latest;
	/** Path and query of each request. */
	public final List<String> checks = Collections.synchronizedList(new ArrayList<>());
	private final HttpServer server;

	public DownloadSite() throws IOException {
		this(0);
	}

	/** On localhost:port (0 picks a free port). */
	public DownloadSite(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			checks.add(exchange.getRequestURI().toString());
			byte[] body = ("driven.server.version=" + latest).getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(latest == null ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	/** Port, then the latest version it tells (none: 404). */
	public static void main(String[] args) throws IOException {
		DownloadSite site = new DownloadSite(Integer.parseInt(args[0]));
		site.latest = args.length > 1 ? args[1] : null;
		System.out.println("Download site stand-in: driven.update.url=" + site.url() + ", latest " + site.latest);
	}

	/** The value for driven.update.url. */
	public String url() {
		return "http://localhost:" + server.getAddress().getPort() + "/driven";
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
