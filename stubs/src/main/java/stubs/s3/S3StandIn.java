// Stand-in for Amazon S3, which the server's AWS SDK clients reach at https://s3.amazonaws.com
// (S3JournalRetainer, DrivenServerProps' s3: properties). The SDK goes through the JVM's
// https.proxyHost/https.proxyPort: this is that proxy, and every tunnel it opens ends in a local
// HTTPS server with a self-signed certificate (made by the JDK's keytool; the SDK takes it with
// com.amazonaws.sdk.disableCertChecking=true). Objects live in memory: PUT stores one, GET returns
// it, HEAD tells whether it exists (404 if not). settings() gives the JVM settings to use.
package stubs.s3;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class S3StandIn implements Closeable {

	static final char[] PASSWORD = "stand-in".toCharArray();

	/** The objects by "bucket/key". */
	public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
	private final HttpsServer https;
	private final ServerSocket proxy;

	public S3StandIn() throws Exception {
		this(0);
	}

	/** Its proxy on localhost:port (0 picks a free port). */
	public S3StandIn(int port) throws Exception {
		https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/", this::handle);
		https.start();
		proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (!proxy.isClosed())
				tunnel(proxy.accept());
		});
	}

	/** The JVM settings that send the SDK here. */
	public String[] settings() {
		return new String[] { "https.proxyHost", "localhost", "https.proxyPort", String.valueOf(proxy.getLocalPort()),
				"com.amazonaws.sdk.disableCertChecking", "true", "com.amazonaws.sdk.disableEc2Metadata", "true" };
	}

	/** Port of its proxy; prints the settings as JVM options. */
	public static void main(String[] args) throws Exception {
		String[] settings = new S3StandIn(Integer.parseInt(args[0])).settings();
		StringBuilder options = new StringBuilder("S3 stand-in; JVM settings:");
		for (int i = 0; i < settings.length; i += 2)
			options.append(" -D").append(settings[i]).append('=').append(settings[i + 1]);
		System.out.println(options);
	}

	@Override
	public void close() throws IOException {
		proxy.close();
		https.stop(0);
	}

	void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host"), path = exchange.getRequestURI().getPath();
		// virtual-hosted (bucket.s3.amazonaws.com/key) or path-style (s3.amazonaws.com/bucket/key)
		String name = host.startsWith("s3.") ? path.substring(1) : host.substring(0, host.indexOf(".s3")) + path;
		byte[] object = objects.get(name);
		if ("PUT".equals(exchange.getRequestMethod())) {
			objects.put(name, exchange.getRequestBody().readAllBytes());
			object = new byte[0];
		}
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(object == null ? 404 : 200, head || object == null || object.length == 0 ? -1 : object.length);
		if (!head && object != null)
			exchange.getResponseBody().write(object);
		exchange.close();
	}

	/** Answers a CONNECT and joins the client to the HTTPS server. */
	void tunnel(Socket client) {
		daemon(() -> {
			InputStream in = client.getInputStream();
			for (int state = 0; state < 4;) { // up to the blank line that ends the request
				int c = in.read();
				if (c < 0)
					return;
				state = c == (state % 2 == 0 ? '\r' : '\n') ? state + 1 : c == '\r' ? 1 : 0;
			}
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort());
			daemon(() -> pipe(server.getInputStream(), client.getOutputStream(), client));
			pipe(in, server.getOutputStream(), server);
		});
	}

	static void pipe(InputStream in, OutputStream out, Socket to) throws IOException {
		try (to) {
			in.transferTo(out);
		}
	}

	interface Job {
		void run() throws Exception;
	}

	static void daemon(Job job) {
		Thread thread = new Thread(() -> {
			try {
				job.run();
			} catch (Exception ignored) {
				// a closed connection or server ends the thread
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	static SSLContext sslContext() throws Exception {
		File store = File.createTempFile("s3-stand-in", ".p12");
		store.delete();
		try {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "s3",
					"-keyalg", "RSA", "-dname", "CN=s3.amazonaws.com", "-validity", "2", "-storetype", "PKCS12",
					"-keystore", store.getPath(), "-storepass", new String(PASSWORD)).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (keytool.waitFor() != 0)
				throw new IOException("keytool failed");
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				keys.load(in, PASSWORD);
			}
			KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			managers.init(keys, PASSWORD);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(managers.getKeyManagers(), null, null);
			return context;
		} finally {
			store.delete();
		}
	}
}
