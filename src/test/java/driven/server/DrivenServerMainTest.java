package driven.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The server as DrivenServerMain starts it (listener, modules, Elasticsearch node), data in a temp dir. */
public class DrivenServerMainTest {

    @ClassRule
    public static TemporaryFolder base = new TemporaryFolder();

    static Tomcat tomcat;
    static String url;

    @BeforeClass
    public static void start() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            url = "http://localhost:" + socket.getLocalPort();
        }
        String[] settings = {"catalina.base", base.getRoot().getPath(), "driven.http.url", url,
                "driven.storage.data.path", base.newFolder("data").getPath(), "driven.coordination.hosts", "127.0.0.1",
                "driven.update.check.skip", "true"};
        for (int i = 0; i < settings.length; i += 2)
            System.setProperty(settings[i], settings[i + 1]);
        CookieHandler.setDefault(new CookieManager());
        tomcat = DrivenServerMain.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        DrivenServerMain.stop(tomcat);
        CookieHandler.setDefault(null);
        for (String name : new String[] {"catalina.base", "catalina.home", "driven.http.url", "driven.storage.data.path",
                "driven.coordination.hosts", "driven.update.check.skip"})
            System.clearProperty(name);
    }

    @Test
    public void pingAndAdminLogin() throws IOException {
        HttpURLConnection ping = request("GET", "/ping", null);
        assertEquals(200, ping.getResponseCode());
        assertEquals("OK", body(ping));

        HttpURLConnection login = request("POST", "/user/login", "{\"name\":\"admin\",\"password\":\"admin\"}");
        assertEquals(200, login.getResponseCode());
        assertTrue(body(login).replace(" ", "").contains("\"name\":\"admin\""));

        HttpURLConnection session = request("GET", "/user/session", null);
        assertEquals(200, session.getResponseCode());
        assertTrue(body(session).replace(" ", "").contains("\"name\":\"admin\""));
    }

    @Test
    public void wrongPasswordRefused() throws IOException {
        assertEquals(401, request("POST", "/user/login", "{\"name\":\"admin\",\"password\":\"wrong\"}").getResponseCode());
    }

    static HttpURLConnection request(String method, String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        connection.setRequestMethod(method);
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    static String body(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
