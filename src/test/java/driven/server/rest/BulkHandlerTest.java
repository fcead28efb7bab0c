/*
 * Checks how the server takes plugin data: the handshake answer for good, unknown, missing and
 * tolerated keys and versions, and then bulk uploads. After an upload it checks the stored
 * documents, the journal file, the app count bound to the key's team, and the answers for bad
 * input. The class rule turns on journaling into a temporary directory and requires API keys. It
 * also declares version pattern 0.9-* as an "old" protocol that the plugin is told to shut down
 * and the server discards, and stores documents in daily indices. Each test makes its own team, so
 * app counts per team start at zero; the Default team is shared and is compared before and after.
 */
package driven.server.rest;

import driven.server.ServerRule;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import static driven.server.ServerRule.JSON;
import static driven.server.ServerRule.body;
import static org.junit.Assert.*;

/** The plugin handshake, then bulk uploads stored, journaled and bound to the key's team (in daily indices). */
public class BulkHandlerTest {

    /**
     * The plugin action key read from the messageParameters of a handshake answer, and the id of
     * the Default team that keyless apps are bound to.
     */
    static final String ACTION = "driven.protocol.plugin.action", DEFAULT_TEAM = "000000009D0147679D34B0BA00000000";
    static final File JOURNAL = tempDir();

    @ClassRule
    public static ServerRule server = new ServerRule("driven.journal.enabled", "true", "driven.journal.dir", JOURNAL.getPath(),
            "driven.upload.apikey.required", "true", "driven.protocol.tolerance.names", "old",
            "driven.protocol.tolerance.old.match", "0.9-*", "driven.protocol.tolerance.old.plugin", "shutdown",
            "driven.protocol.tolerance.old.server", "discard", "driven.storage.index.cascading.nameformat", "DAILY");

    /**
     * A static field initializer cannot throw a checked exception, so an IOException is rethrown
     * unchecked.
     */
    static File tempDir() {
        try {
            return Files.createTempDirectory("driven-journal").toFile();
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    @BeforeClass
    public static void login() throws IOException {
        assertEquals(200, server.login("admin", "admin"));
    }

    @AfterClass
    public static void removeJournal() {
        FileUtils.deleteQuietly(JOURNAL);
    }

    /** A new team's id and API key. */
    static String[] team(String name) throws IOException {
        Map created = server.call(Map.class, "POST", "/team", "{\"name\":\"" + name + "\"}");
        // The answer's team id and the id of its first key, which is the API key plugins send.
        return new String[] {(String) ((Map) created.get("team")).get("id"), (String) ((Map) ((List) created.get("keys")).get(0)).get("id")};
    }

    /** Uploads are searchable after the next index refresh: reads until the value is the expected one. */
    static Object eventually(Object expected, Callable<Object> read) throws Exception {
        // Tries for about five seconds (50 × 100 ms) and returns the last value even when it never
        // matches, so the caller's assertEquals shows the value actually found.
        Object value = read.call();
        for (int i = 0; i < 50 && !expected.equals(value); i++) {
            Thread.sleep(100);
            value = read.call();
        }
        return value;
    }

    /** A PutItem as a plugin sends it: the document as a JSON string in value. */
    static Map<String, Object> item(String apiKey, String version, String type, String id, String value) {
        // Copied into a HashMap because Map.of rejects null values, and a null apiKey is needed
        // for keyless items.
        Map<String, Object> item = new HashMap<>(Map.of("pluginVersion", version, "timestamp", System.currentTimeMillis(), "type", type,
                "key", id, "mapKey", "m-" + id, "scopeType", "Cascading", "indexTimestamp", System.currentTimeMillis(), "value", value));
        item.put("apiKey", apiKey);
        return item;
    }

    static Map<String, Object> app(String apiKey, String version, String id) {
        return item(apiKey, version, "app", id, "{\"id\":\"" + id + "\",\"type\":\"app\",\"name\":\"wordcount\",\"status\":\"RUNNING\"}");
    }

    static Map handshake(String apiKey, String version) throws IOException {
        // Built the same way as the PutItem, so that a null apiKey can be sent.
        Map<String, Object> data = new HashMap<>(Map.of("pluginVersion", version, "messagingProtocolVersion", "1.0.0", "messageParameters", Map.of()));
        data.put("apiKey", apiKey);
        return server.call(Map.class, "POST", "/handshake", JSON.writeValueAsString(data));
    }

    /**
     * Uses a raw connection so the journaling header can be set; the caller reads the status, body
     * and headers from the returned connection.
     */
    static HttpURLConnection upload(String body, boolean suppressJournal) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url + "/bulk/upload").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("X-Suppress-Journaling", String.valueOf(suppressJournal));
        connection.getOutputStream().write(body.getBytes("UTF-8"));
        return connection;
    }

    static Object apps(String team) throws IOException {
        return server.call(Map.class, "GET", "/team/" + team + "/stats", null).get("apps");
    }

    static String journal() throws IOException {
        return new String(Files.readAllBytes(new File(JOURNAL, "journal.log").toPath()), "UTF-8");
    }

    @Test
    public void handshakeThenUpload() throws Exception {
        String[] team = team("uploaders");
        String key = team[1];
        Map answer = handshake(key, "2.0-test");
        assertEquals("allow", ((Map) answer.get("messageParameters")).get(ACTION));
        assertEquals(key, answer.get("apiKey"));
        // Acknowledging with the handshake answer echoes the same server version.
        assertEquals(answer.get("serverVersion"), server.call(Map.class, "POST", "/handshake/ack", JSON.writeValueAsString(answer)).get("serverVersion"));

        String id = "0123456789ABCDEF0123456789ABCDEF";
        HttpURLConnection connection = upload(JSON.writeValueAsString(app(key, "2.0-test", id)), false);
        assertEquals(200, connection.getResponseCode());
        // The upload answers with the mapKey of each stored item and counts them in a header.
        assertEquals(List.of("m-" + id), JSON.readValue(body(connection), List.class));
        assertEquals("1", connection.getHeaderField("X-PutItems-Processed"));

        assertEquals(200, eventually(200, () -> server.request("GET", "/data/" + id, null).getResponseCode()));
        assertEquals("wordcount", ((Map) server.call(Map.class, "GET", "/data/" + id, null).get("_source")).get("name"));
        // Journaling was not suppressed, so the journal file holds the item.
        assertTrue(journal().contains("\"key\":\"" + id + "\""));
        // The app is bound to the team of the key it was sent with.
        assertEquals(1, eventually(1, () -> apps(team[0])));
    }

    @Test
    public void handshakeShutsDownUnknownOrMissingKeysAndToleratedVersions() throws Exception {
        String key = team("shut")[1];
        // A key the server does not know gets shutdown with ERROR priority, as does a missing key.
        Map unknown = handshake("NOSUCHKEY", "2.0-test");
        assertEquals("shutdown", ((Map) unknown.get("messageParameters")).get(ACTION));
        assertEquals("ERROR", unknown.get("messagePriority"));
        assertEquals("shutdown", ((Map) handshake(null, "2.0-test").get("messageParameters")).get(ACTION));
        // A valid key with a version matching 0.9-* still gets shutdown under the old tolerance
        // rule.
        assertEquals("shutdown", ((Map) handshake(key, "0.9-old").get("messageParameters")).get(ACTION));
    }

    @Test
    public void uploadRefusesBadBodiesAndDiscardsBadItems() throws Exception {
        String key = team("bad")[1];
        HttpURLConnection empty = upload("", false);
        assertEquals(200, empty.getResponseCode());
        // An empty body is not an error and answers with an empty list.
        assertEquals("[ ]", body(empty));
        // JSON cut short is refused as a whole.
        assertEquals(400, upload("{\"key\":", false).getResponseCode());

        String good = "11111111111111111111111111111111", bad = "22222222222222222222222222222222";
        // Two items are concatenated with no separator; the second one's value "[1,2" is not valid
        // JSON.
        HttpURLConnection mixed = upload(JSON.writeValueAsString(app(key, "2.0-test", good))
                + JSON.writeValueAsString(item(key, "2.0-test", "app", bad, "[1,2")), true);
        assertEquals(400, mixed.getResponseCode());
        // The request fails with 400, yet both mapKeys are listed, and with journaling suppressed
        // the good item never reaches the journal.
        assertEquals(List.of("m-" + good, "m-" + bad), JSON.readValue(body(mixed), List.class));
        assertFalse(journal().contains(good));
    }

    @Test
    public void discardedVersionsAreNotBoundAndKeylessAppsGoToTheDefaultTeam() throws Exception {
        String[] team = team("old");
        int defaults = (Integer) apps(DEFAULT_TEAM);
        String old = "33333333333333333333333333333333", keyless = "44444444444444444444444444444444";
        // The old-version item is discarded, so its team stays at 0, while the keyless item is
        // bound to the Default team.
        assertEquals(200, upload(JSON.writeValueAsString(app(team[1], "0.9-old", old)) + JSON.writeValueAsString(app(null, "2.0-test", keyless)), false).getResponseCode());
        assertEquals(defaults + 1, eventually(defaults + 1, () -> apps(DEFAULT_TEAM)));
        assertEquals(0, apps(team[0]));
    }

    @Test
    public void sameAppSentTwiceQuicklyIsBoundOnce() throws Exception {
        String[] team = team("twice");
        String body = JSON.writeValueAsString(app(team[1], "2.0-test", "55555555555555555555555555555555"));
        assertEquals(200, upload(body, true).getResponseCode());
        assertEquals(200, upload(body, true).getResponseCode());
        Thread.sleep(1500); // past the index refresh, so a second binding would be counted
        assertEquals(1, apps(team[0]));
    }

    @Test
    public void appOfAnEarlierDayIsStoredInItsIndexBoundAndMovedWhenResent() throws Exception {
        // Three days back is now − 259,200,000 ms, which with DAILY names selects another day's
        // index.
        String[] team = team("daily");
        String id = "66666666666666666666666666666666";
        long now = System.currentTimeMillis(), earlier = now - 3 * 24 * 3600 * 1000L;
        Map<String, Object> app = item(team[1], "2.0-test", "app", id,
                "{\"id\":\"" + id + "\",\"type\":\"app\",\"name\":\"wordcount\",\"status\":\"SUCCESSFUL\",\"pendingTime\":" + earlier + ",\"finishedTime\":" + earlier + "}");
        // indexTimestamp picks the daily index the document is stored in.
        app.put("indexTimestamp", earlier);
        assertEquals(200, upload(JSON.writeValueAsString(app), true).getResponseCode());
        assertEquals(200, eventually(200, () -> server.request("GET", "/data/" + id, null).getResponseCode()));
        assertEquals(200, server.request("GET", "/scope/app/" + id, null).getResponseCode());
        assertTrue(JSON.writeValueAsString(server.call(Map.class, "GET", "/render/all_apps", null)).contains(id));
        assertEquals(1, eventually(1, () -> apps(team[0])));

        // re-sent for today: moved from the earlier day's index (a failed move answers 503)
        app.putAll(Map.of("indexTimestamp", now, "lastIndexTimestamp", earlier));
        HttpURLConnection moved = upload(JSON.writeValueAsString(app), true);
        assertEquals(200, moved.getResponseCode());
        assertEquals(List.of("m-" + id), JSON.readValue(body(moved), List.class));
        assertEquals(200, eventually(200, () -> server.request("GET", "/data/" + id, null).getResponseCode()));
        // The move keeps the single binding instead of adding a second one.
        assertEquals(1, eventually(1, () -> apps(team[0])));
        // and its binding goes along when the team migrates
        String to = team("daily-to")[0];
        // Migration answers 204, and the binding then moves from the old team to the new one.
        assertEquals(204, server.request("PUT", "/team/" + team[0] + "/migrate/" + to, null).getResponseCode());
        assertEquals(List.of(0, 1), List.of(eventually(0, () -> apps(team[0])), eventually(1, () -> apps(to))));
    }
}
