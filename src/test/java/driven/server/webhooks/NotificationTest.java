/*
 * Tests team notifications end to end, with the server's mail going to a GreenMail SMTP server on
 * a free port and webhook calls going to a local HTTP receiver that records each request. One test
 * adds Slack, HipChat and email connections, each with a failure rule, stores one failed and one
 * successful app, and waits for the app watcher to send exactly one alert per connection. The
 * other test creates, renames, shares and deletes connections and checks that only a leader of a
 * connection's team may see or make it. Both tests log in as admin first and create differently
 * named users, so they share one server.
 */
package driven.server.webhooks;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import driven.common.DrivenProps;
import driven.common.es.client.ESClientFactory;
import driven.server.ServerRule;
import driven.server.rest.GeneralizedSearchTest;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;

import static org.junit.Assert.*;

/** Web connections and message rules of a team; the leader's app watcher tells of a failed app. */
public class NotificationTest {

    /**
     * CREATE is the connections path of TEAM: POST there creates a connection, GET lists them, and
     * CREATE plus an id updates one.
     */
    static final String TEAM = "000000009D0147679D34B0BA00000000", CREATE = "/webConns/teams/" + TEAM;
    /**
     * Picked once at class load and read by both the server properties and the mail rule, so both
     * use the same port.
     */
    static final int SMTP = port();
    /**
     * Mail goes to localhost on that port without TLS.
     */
    static ServerRule server = new ServerRule("driven.smtp.enabled", "true", "driven.smtp.host", "localhost", "driven.smtp.port", "" + SMTP,
            "driven.smtp.from", "driven@localhost", "driven.smtp.tls", "false",
            // a coordination cluster of its own, so that this server is its leader
            "driven.coordination.port.initial", "" + port(), "driven.coordination.port.count", "1");
    static GreenMailRule mail = new GreenMailRule(new ServerSetup(SMTP, "localhost", "smtp"));
    /**
     * The mail rule is outer, so the SMTP server is up before the server starts and stays up until
     * after it stops.
     */
    @ClassRule
    public static RuleChain rules = RuleChain.outerRule(mail).around(server);
    /**
     * Each request to the receiver adds its URI, a space and its body; the test polls it with
     * timeouts.
     */
    static final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    static HttpServer receiver;

    /**
     * Wraps the checked exception because this runs in static initializers, which cannot throw
     * one.
     */
    static int port() {
        try {
            return ServerRule.freePort();
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    @BeforeClass
    public static void receiver() throws IOException {
        // Port 0 lets the system pick a free port; the test reads it back through getAddress.
        receiver = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        receiver.createContext("/", exchange -> {
            received.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes()));
            // A length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
    }

    @AfterClass
    public static void stop() {
        receiver.stop(0);
    }

    @Test
    public void failedAppOfTheTeamIsNotified() throws Exception {
        assertEquals(200, server.login("admin", "admin"));
        // before any team has a rule, a watcher run finds no event to look after, without an error
        assertNotEquals(-1, new AppStatusMessagingService(ESClientFactory.esClientProvider(), new DrivenProps()).processApps(0));
        // The new user's id becomes the only recipient of the email connection's team params.
        String dan = (String) call("POST", "/user", "{\"name\":\"dan\",\"password\":\"danpw\",\"email\":\"dan@mail.test\"}").get("id");
        // Each connection gets its own path on the receiver, so the recorded URI tells which one
        // was called.
        String hooks = "http://localhost:" + receiver.getAddress().getPort();
        // a rule may name its event in any case
        for (String connection : new String[]{connection("slack", "{\"baseURL\":\"" + hooks + "/slack\"}", null),
                connection("hipchat", "{\"baseURL\":\"" + hooks + "/hipchat\",\"auth_token\":\"tok\"}", null),
                connection("email", "{}", "{\"to_type\":\"users\",\"to_ids\":[\"" + dan + "\"]}")})
            call("POST", "/team/" + TEAM + "/msgRules", "{\"onEvent\":\"failure\",\"connId\":\"" + connection
                    + "\",\"template\":\"failed: :driven_url\",\"subject\":\"Driven alert\"}");
        // Only A1 failed, so only A1 should raise alerts; A2 checks that a successful app is left
        // alone.
        GeneralizedSearchTest.storeApps("A1", "one", "FAILED", "A2", "two", "SUCCESSFUL");

        // the watcher runs once a minute
        String link = server.url + "/driven/A1";
        // The first poll waits up to 90 s for the watcher and the second only 5 s; the two calls
        // may arrive in either order, so they are checked with contains.
        List<String> messages = Arrays.asList(received.poll(90, TimeUnit.SECONDS), received.poll(5, TimeUnit.SECONDS));
        // Slack gets a JSON text holding the link in its <url| label> form.
        assertTrue(messages.contains("/slack {\"text\": \"failed: <" + link + "| " + link + ">\"}"));
        // HipChat gets the token as a query parameter and the link as an HTML anchor.
        assertTrue(messages.contains("/hipchat?auth_token=tok {\"message\":\"failed: <a href=" + link + ">" + link + "</a>\"}"));
        assertTrue(mail.waitForIncomingEmail(5000, 2)); // the first tells dan of his account
        // Index 1 is the alert, since index 0 is the account message.
        MimeMessage sent = mail.getReceivedMessages()[1];
        assertEquals("Driven alert", sent.getSubject());
        assertEquals("dan@mail.test", sent.getAllRecipients()[0].toString());
        // The text is trimmed so that a trailing line break in the mail body does not matter.
        assertEquals("failed: " + link, ((String) sent.getContent()).trim());
        // A third call within a second would mean a repeated alert or one for A2.
        assertNull(received.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void connectionsAreKeptByTheTeamLeader() throws Exception {
        assertEquals(200, server.login("admin", "admin"));
        // A Slack connection without a baseURL is refused.
        assertEquals(400, server.request("POST", CREATE, "{\"name\":\"x\",\"type\":\"slack\",\"baseParams\":{}}").getResponseCode());
        String id = connection("slack", "{\"baseURL\":\"http://localhost:1/a\"}", "{\"channel\":\"c\"}");
        // The reply spells the field baseUrl, though requests send baseURL.
        Map<?, ?> updated = call("PUT", CREATE + "/" + id, "{\"name\":\"renamed\",\"type\":\"slack\",\"baseParams\":{\"baseURL\":\"http://localhost:1/b\"}}");
        assertEquals("http://localhost:1/b", ((Map<?, ?>) updated.get("baseParams")).get("baseUrl"));
        // The PUT carried no teamParams, so the channel given at creation is gone and only the
        // link to TEAM remains.
        assertEquals(List.of(Map.of("teamId", TEAM)), updated.get("teamParams"));
        assertEquals(404, server.request("GET", "/webConns/none", null).getResponseCode());

        // a user who does not lead the team may neither see nor make its connections
        call("POST", "/user", "{\"name\":\"erin\",\"password\":\"erinpw\"}");
        assertEquals(200, server.login("erin", "erinpw"));
        // The new user leads no team yet, so even an email connection for TEAM is forbidden.
        assertEquals(403, server.request("POST", CREATE, "{\"name\":\"x\",\"type\":\"email\",\"baseParams\":{}}").getResponseCode());
        assertEquals(403, server.request("GET", "/webConns/" + id, null).getResponseCode());
        assertEquals(403, server.request("GET", CREATE, null).getResponseCode());
        // once the connection also serves a team that she leads, she may see it
        String erins = (String) ((Map<?, ?>) call("POST", "/team", "{\"name\":\"erins\"}").get("team")).get("id");
        assertEquals(200, server.login("admin", "admin"));
        // As admin, a PUT on the second team's path with the same body adds that team to the
        // connection.
        call("PUT", "/webConns/teams/" + erins + "/" + id, "{\"name\":\"renamed\",\"type\":\"slack\",\"baseParams\":{\"baseURL\":\"http://localhost:1/b\"}}");
        assertEquals(200, server.login("erin", "erinpw"));
        assertEquals(200, server.request("GET", "/webConns/" + id, null).getResponseCode());

        assertEquals(200, server.login("admin", "admin"));
        // An empty errors list means the id was deleted without error.
        assertEquals(List.of(), call("DELETE", "/webConns", "{\"ids\":[\"" + id + "\"]}").get("errors"));
        assertFalse(server.call(List.class, "GET", CREATE, null).toString().contains(id));
    }

    /**
     * Sends the JSON body (none when null) and reads the reply as an object.
     */
    static Map<?, ?> call(String method, String path, String json) throws IOException {
        return server.call(Map.class, method, path, json);
    }

    /**
     * Builds the create body from raw JSON fragments, leaves teamParams out when it is null, and
     * returns the new connection's id.
     */
    static String connection(String type, String baseParams, String teamParams) throws IOException {
        return (String) call("POST", CREATE, "{\"name\":\"" + type + "\",\"type\":\"" + type + "\",\"baseParams\":"
                + baseParams + (teamParams == null ? "" : ",\"teamParams\":" + teamParams) + "}").get("id");
    }
}
