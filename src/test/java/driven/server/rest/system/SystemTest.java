/*
 * Checks the admin system endpoints against one server started for the whole class, with a
 * filesystem backup repository in a fresh temporary directory. Each test logs in as admin through
 * the shared server rule before its calls, so none relies on another, and reads the JSON replies
 * as maps and lists. The backup test writes a snapshot through SnapshotManager before asking the
 * server to list it. The access test creates a second account and checks that a non-admin is
 * refused and then loses the session.
 */
package driven.server.rest.system;

import driven.common.es.SnapshotManager;
import driven.common.es.client.ESClientFactory;
import driven.server.ServerRule;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.*;

/** The admin's system views, the snapshot repository of the backups, journal force-archive, webhooks status. */
public class SystemTest {

    /**
     * The System.nanoTime() suffix keeps repeated runs from sharing a directory; the same path
     * goes to the server as its repository location and is checked back in the backup test.
     */
    static final File SNAPSHOTS = new File(System.getProperty("java.io.tmpdir"), "driven-snapshots-" + System.nanoTime());

    @ClassRule
    public static ServerRule server = new ServerRule("driven.backup.repository.name", "backups",
            "driven.backup.repository.type", "fs", "driven.backup.repository.path", SNAPSHOTS.getPath());

    @AfterClass
    public static void removeSnapshots() {
        // deleteQuietly swallows failures and a missing directory, so cleanup cannot fail the
        // class.
        FileUtils.deleteQuietly(SNAPSHOTS);
    }

    /**
     * Sends a GET with no body and reads the reply as a JSON object; callers cast nested values
     * themselves.
     */
    static Map get(String path) throws IOException {
        return server.call(Map.class, "GET", path, null);
    }

    @Test
    public void reportsConfigJournalAndWebhooks() throws IOException {
        assertEquals(200, server.login("admin", "admin"));
        Map admin = get("/system/admin/report");
        assertNull(admin.get("ErrorMessages"));
        assertNotNull(((Map) admin.get("EsNodesStats")).get("jvmHeapMaxBytes"));
        // each node's metrics come from its /ping/metrics
        assertTrue(((Map) admin.get("NodesMetrics")).values().stream().anyMatch(metrics -> ((Map) metrics).containsKey("metricTotalRequests")));
        Map environment = get("/system/environment/report");
        assertFalse(((String) ((Map) environment.get("Elasticsearch")).get("ClusterStatus")).startsWith("offline"));
        assertTrue(((String) ((Map) environment.get("ServletStatus")).get("ServerInfo")).startsWith("Apache Tomcat"));
        // The backup path was handed over by the server rule, so its source is reported as a JVM
        // argument.
        assertEquals("java arg from -D<config.name>", ((Map) get("/system/properties/sources").get("PropertySources")).get("driven.backup.repository.path"));
        assertTrue(((List) get("/system/properties/propertylist").get("PropertyNames")).contains("driven.backup.repository.path"));
        // Only the status code is checked; the body of the archive reply is not read.
        assertEquals(200, server.request("POST", "/system/journal/forceArchive", null).getResponseCode());
        Map webhooks = get("/webhooks/status");
        // The status keys contain spaces, and the queue is expected to be empty here.
        assertEquals(0, webhooks.get("queue size"));
        assertNotNull(webhooks.get("webhooks enabled"));
    }

    @Test
    public void backupListsTheSnapshotsOfTheConfiguredRepository() throws IOException {
        // The snapshot is made in the repository the server rule named backups, before any login,
        // so the endpoint has to find it there.
        new SnapshotManager(ESClientFactory.client()).createSnapshot("backups", "nightly", null);
        assertEquals(200, server.login("admin", "admin"));
        // The reply is a list of repositories; this class configures one, so it is the first
        // entry.
        Map repository = (Map) server.call(List.class, "GET", "/system/backup", null).get(0);
        assertEquals("fs", repository.get("type"));
        assertEquals(SNAPSHOTS.getPath(), ((Map) repository.get("settings")).get("location"));
        Map snapshot = (Map) ((List) repository.get("snapshots")).get(0);
        assertEquals("nightly", snapshot.get("name"));
        assertEquals("SUCCESS", snapshot.get("state"));
        assertTrue(((List) snapshot.get("indices")).contains("entity_4"));
    }

    @Test
    public void systemIsForAdminsOnly() throws Exception {
        assertEquals(200, server.login("admin", "admin"));
        server.call(Map.class, "POST", "/user", "{\"name\":\"operator\",\"password\":\"operator-secret\"}");
        // Retries up to 30 times, 100 ms apart (about three seconds), until the new account
        // accepts a login; if it never does, the next assertion fails on the last status.
        for (int i = 0; i < 30 && server.login("operator", "operator-secret") != 200; i++)
            Thread.sleep(100);
        assertEquals(200, server.login("operator", "operator-secret"));
        // A non-admin gets 404 here, not 403.
        assertEquals(404, server.request("GET", "/system/properties/sources", null).getResponseCode());
        // the refusal ends the session
        assertEquals(401, server.request("GET", "/webhooks/status", null).getResponseCode());
    }
}
