/*
 * Runs the server in-process for a test class, as a JUnit class rule. before() sets up a temp base
 * folder and a free HTTP port, turns every name/value pair into a system property and starts the
 * server, which reads its settings from those properties. after() stops it, deletes the folder and
 * clears the same properties. request(), body(), call() and login() share one default cookie
 * store, so the session a login returns goes along with later requests.
 */
package driven.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.junit.rules.ExternalResource;

/**
 * The server as DrivenServerMain starts it (real listener, modules and Elasticsearch node) on a free
 * port with its data in a temp folder; extra settings as name, value pairs. Use it as a @ClassRule.
 */
public class ServerRule extends ExternalResource {

    /**
     * The Jackson mapper shared by the rule and the test classes for request and response bodies.
     */
    public static final ObjectMapper JSON = new ObjectMapper();

    /**
     * A flat list of alternating names and values, read two entries at a time.
     */
    private final List<String> settings = new ArrayList<>();
    private Tomcat tomcat;
    public File base;
    public String url;

    public ServerRule(String... extraSettings) {
        settings.addAll(Arrays.asList(extraSettings));
    }

    /**
     * Binds port 0 so the OS picks a free port, then closes the socket and returns that port
     * number.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Override
    protected void before() throws Throwable {
        base = Files.createTempDirectory("driven-server").toFile();
        // The URL is fixed before the server starts, because it is also passed to the server as
        // driven.http.url.
        url = "http://localhost:" + freePort();
        new File(base, "journal").mkdirs();
        // The defaults go at the front, and properties are set in list order, so an extra setting
        // with the same name overrides them.
        settings.addAll(0, Arrays.asList("catalina.base", base.getPath(), "driven.http.url", url,
                "driven.storage.data.path", new File(base, "data").getPath(), "driven.coordination.hosts", "127.0.0.1",
                "driven.journal.dir", new File(base, "journal").getPath(), "driven.update.check.skip", "true"));
        // The list must have an even length; an unpaired name would make settings.get(i + 1)
        // throw.
        for (int i = 0; i < settings.size(); i += 2)
            System.setProperty(settings.get(i), settings.get(i + 1));
        // HttpURLConnection stores and sends cookies through the default CookieHandler, which is
        // what lets the login session carry over.
        CookieHandler.setDefault(new CookieManager());
        tomcat = DrivenServerMain.start();
    }

    @Override
    protected void after() {
        try {
            DrivenServerMain.stop(tomcat);
            FileUtils.deleteQuietly(base);
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        } finally {
            // The cookie store and properties are reset even if stopping fails, so a later class
            // in the same JVM starts clean. A name listed twice is simply cleared twice.
            CookieHandler.setDefault(null);
            for (int i = 0; i < settings.size(); i += 2)
                System.clearProperty(settings.get(i));
            // catalina.home is cleared as well, although no entry of settings names it.
            System.clearProperty("catalina.home");
        }
    }

    /** A request with a JSON body (or none); the session cookie goes along. */
    public HttpURLConnection request(String method, String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        connection.setRequestMethod(method);
        // Redirects are not followed, so tests can read the status and Location of a redirect.
        connection.setInstanceFollowRedirects(false);
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    public static String body(HttpURLConnection connection) throws IOException {
        // Responses of 400 and above are read from the error stream, which can be null; in that
        // case the body is the empty string.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The JSON answer of a request that must succeed (2xx). */
    public <T> T call(Class<T> type, String method, String path, String json) throws IOException {
        HttpURLConnection connection = request(method, path, json);
        String body = body(connection);
        // Integer division by 100 keeps the status class, so any 2xx passes and anything else
        // fails with the body in the message.
        if (connection.getResponseCode() / 100 != 2)
            throw new AssertionError(method + " " + path + " answered " + connection.getResponseCode() + ": " + body);
        // An empty body gives null instead of a Jackson parse error.
        return body.isEmpty() ? null : JSON.readValue(body, type);
    }

    /**
     * Returns only the status code; on success the session cookie is kept by the default cookie
     * store.
     */
    public int login(String name, String password) throws IOException {
        return request("POST", "/user/login", JSON.writeValueAsString(java.util.Map.of("name", name, "password", password))).getResponseCode();
    }
}
