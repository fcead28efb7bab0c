/*
 * Drives RESTClient against a running server from ServerRule. It covers a handshake across a host
 * list whose first entry has nothing listening, a bulk upload signed with a team's API key, and
 * the failure paths for a refused key and for a list of only dead hosts. The client helper
 * registers a handshake listener that appends "success" or "shutdown" to events, so each test can
 * check which callbacks fired and in what order. The handshake fills the shared config, which is
 * read back afterwards.
 */
package driven.common.rest;

import driven.management.protocol.ProtocolConfigProvider;
import driven.management.protocol.ProtocolPluginAction;
import driven.management.rest.HandshakeAbortException;
import driven.management.rest.PutItem;
import driven.server.ServerRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

import static driven.server.ServerRule.JSON;
import static org.junit.Assert.*;

/** The client library, as a plugin uses it, against the server's handshake and bulk upload, failing over from a dead host. */
public class RESTClientTest {

    @ClassRule
    public static ServerRule server = new ServerRule();

    /**
     * JUnit builds a new instance for each test method, so events starts empty in every test.
     */
    final List<String> events = new ArrayList<>();
    final ProtocolConfigProvider config = new ProtocolConfigProvider();

    RESTClient client(String hosts, String apiKey) {
        RESTClient client = new RESTClient(new FailoverHosts(hosts, false), new FailoverHttpClient(), "1.0.0", "2.0-test", config, apiKey);
        client.addHandshakeListener(new RESTClient.HandshakeListener() {
            public void success() {
                events.add("success");
            }

            public void shutdown() {
                events.add("shutdown");
            }
        });
        return client;
    }

    static String deadHost() throws Exception {
        // A free port with no listener, so connections to it fail and the client must move on to
        // the next host in the list.
        return "http://localhost:" + ServerRule.freePort();
    }

    @Test
    public void handshakeAndUploadFailOverToTheServer() throws Exception {
        assertEquals(200, server.login("admin", "admin"));
        Map team = server.call(Map.class, "POST", "/team", "{\"name\":\"plugins\"}");
        // The new team's first key is the key the plugin presents in the handshake and in the
        // upload.
        String key = (String) ((Map) ((List) team.get("keys")).get(0)).get("id");

        RESTClient client = client(deadHost() + "," + server.url, key);
        assertTrue(client.performHandshake());
        assertEquals(List.of("success"), events);
        // After failing over, the active host is the server's URL, not the dead host listed first.
        assertEquals(server.url, client.getActiveHost());
        assertEquals(ProtocolPluginAction.allow, config.get().getPluginAction());
        assertEquals(Map.of(), client.GET("/handshake/protocol", Map.class));

        String id = "6666666666666666666666666666666A", now = String.valueOf(System.currentTimeMillis());
        PutItem app = PutItem.create(key, "2.0-test", System.currentTimeMillis(), "app", id, "map-1", "Cascading", Long.valueOf(now),
                "{\"id\":\"" + id + "\",\"type\":\"app\",\"name\":\"etl\"}");
        RESTResponse response = client.doPOSTRequest("/bulk/upload", JSON.writeValueAsString(app));
        assertEquals(200, response.code);
        // The upload answers with a JSON list holding the item's map key, map-1.
        assertEquals(List.of("map-1"), JSON.readValue(response.getResponseData(), List.class));
        assertTrue(client.hasSuccessfulCommunication());
        client.shutdown();
    }

    @Test
    public void refusedKeyShutsThePluginDownAndDeadHostsExhaustFailover() throws Exception {
        RESTClient refused = client(server.url, "NOSUCHKEY");
        try {
            refused.performHandshake();
            fail();
        } catch (HandshakeAbortException expected) {
            // A refused key fires the shutdown callback only; success never fires.
            assertEquals(List.of("shutdown"), events);
        }
        try {
            // With both hosts dead, failover runs out with FailoverExhaustedException, and events
            // still holds only the earlier "shutdown", so this path adds no callback.
            client(deadHost() + "," + deadHost(), null).performHandshake();
            fail();
        } catch (FailoverExhaustedException expected) {
            assertEquals(List.of("shutdown"), events);
        }
    }
}
