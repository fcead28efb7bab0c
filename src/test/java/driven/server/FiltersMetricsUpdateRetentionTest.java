package driven.server;

import com.google.inject.Injector;

import driven.server.journal.JournalistEventMediator;
import driven.server.management.MetricsReporting;
import driven.server.management.ServerStatus;
import driven.server.management.ServerStatusManager;
import driven.server.util.Update;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.management.ObjectName;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;

import stubs.downloads.DownloadSite;
import stubs.graphite.GraphiteStandIn;
import stubs.s3.S3StandIn;

import static driven.server.ServerRule.JSON;
import static driven.server.ServerRule.body;
import static org.junit.Assert.*;

/**
 * The filters' pages and redirects; metrics reporting, health and status; the update
 * check; journal archives kept in S3 and the server's properties read from it (stand-ins in stubs).
 */
public class FiltersMetricsUpdateRetentionTest {

    static final GraphiteStandIn GRAPHITE = unchecked(GraphiteStandIn::new);
    static final DownloadSite DOWNLOADS = unchecked(DownloadSite::new);
    static final S3StandIn S3 = unchecked(S3StandIn::new);
    static final int ES_PORT = unchecked(ServerRule::freePort);
    static final File JOURNAL = unchecked(() -> Files.createTempDirectory("driven-journal").toFile());

    @ClassRule
    public static ServerRule server = new ServerRule(unchecked(FiltersMetricsUpdateRetentionTest::settings));

    /**
     * Turns a checked failure into IllegalStateException, so constructors and methods that throw
     * checked exceptions can serve as static field initialisers.
     */
    static <T> T unchecked(Callable<T> callable) {
        try {
            return callable.call();
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** The stand-ins, and a journal last written two hours ago. */
    static String[] settings() throws Exception {
        // The server is pointed at this object as its driven.properties through
        // "s3:conf/driven.properties"; it supplies the forum URL checked in pagesAndRedirects.
        S3.objects.put("conf/driven.properties", "driven.forum.url=http://forum.local/".getBytes());
        File log = new File(JOURNAL, "journal.log");
        Files.writeString(log.toPath(), "{\"old\":1}\n");
        // Back-dating the journal by two hours puts its last write in an earlier hour, which
        // journalArchivedToS3 relies on for the rollover.
        log.setLastModified(System.currentTimeMillis() - 2 * 3600 * 1000L);
        List<String> settings = new ArrayList<>(List.of(S3.settings()));
        // Settings go as flat key/value pairs. The Elasticsearch HTTP port range is the single
        // ES_PORT, the same port that the monitoring hosts and the es helper use.
        settings.addAll(List.of("driven.http.cache_control.enabled", "true", "driven.monitoring.reporting.interval", "1",
                "driven.monitoring.graphite.enabled", "true", "driven.monitoring.graphite.host.port", "" + GRAPHITE.port(),
                "driven.monitoring.jmx.enabled", "true", "driven.monitoring.elasticsearch.enabled", "true",
                "driven.storage.http.port.range", "" + ES_PORT, "driven.monitoring.elasticsearch.hosts", "localhost:" + ES_PORT,
                "driven.update.check.skip", "false", "driven.update.url", DOWNLOADS.url(),
                "driven.properties", "s3:conf/driven.properties", "driven.aws.accesskey", "a", "driven.aws.secretkey", "s",
                "driven.journal.enabled", "true", "driven.journal.dir", JOURNAL.getPath(), "driven.archive.enabled", "true",
                "driven.retention.s3.enabled", "true", "driven.retention.s3.bucket", "journals", "driven.retention.local.delete", "true"));
        return settings.toArray(new String[0]);
    }

    /** An object of the running web app. */
    static <T> T instance(Class<T> type) throws Exception {
        // The Tomcat instance sits in a private field of ServerRule. The host's first child is
        // taken as the web app context, whose servlet context holds the Injector under that
        // class's name.
        Field tomcat = ServerRule.class.getDeclaredField("tomcat");
        tomcat.setAccessible(true);
        Context context = (Context) ((Tomcat) tomcat.get(server)).getHost().findChildren()[0];
        return ((Injector) context.getServletContext().getAttribute(Injector.class.getName())).getInstance(type);
    }

    /** Reporters, update check and retention timer would go on in this JVM after the server. */
    @AfterClass
    public static void stop() throws Exception {
        instance(MetricsReporting.class).stopAsync().awaitTerminated(10, TimeUnit.SECONDS);
        instance(Update.class).cancel();
        // The archiver task is held through a Reference in a private field of the mediator
        // singleton; cancelling the TimerTask stops its repeated runs after the tests.
        Field retainer = JournalistEventMediator.class.getDeclaredField("journalArchiverReference");
        retainer.setAccessible(true);
        ((TimerTask) ((Reference<?>) retainer.get(JournalistEventMediator.getInstance())).get()).cancel();
        GRAPHITE.close();
        DOWNLOADS.close();
        S3.close();
        FileUtils.deleteQuietly(JOURNAL);
    }

    static HttpURLConnection get(String path) throws Exception {
        HttpURLConnection connection = server.request("GET", path, null);
        // HttpURLConnection does not undo gzip itself, so pagesAndRedirects reads the page body
        // through a GZIPInputStream.
        connection.setRequestProperty("Accept-Encoding", "gzip");
        return connection;
    }

    static HttpURLConnection es(String method, String path) throws Exception {
        // Talks to the embedded Elasticsearch node directly, bypassing the server's own endpoints.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + ES_PORT + path).openConnection();
        connection.setRequestMethod(method);
        return connection;
    }

    static String upload(String app) throws Exception {
        // Builds a bulk upload body with the app id as key, holding a RUNNING app named wordcount;
        // the JSON layout follows what /bulk/upload takes.
        return JSON.writeValueAsString(Map.of("apiKey", "none", "pluginVersion", "2.0-test", "timestamp", 1, "type", "app",
                "key", app, "mapKey", "m1", "scopeType", "Cascadingapp", "indexTimestamp", System.currentTimeMillis(),
                "value", "{\"id\":\"" + app + "\",\"type\":\"app\",\"name\":\"wordcount\",\"status\":\"RUNNING\"}"));
    }

    @Test
    public void pagesAndRedirects() throws Exception {
        assertEquals("/index.html", get("/").getHeaderField("Location"));
        HttpURLConnection page = get("/license.html");
        assertEquals("gzip", page.getContentEncoding());
        // With cache control on, static pages carry a max-age of 604800 s (7 × 86400) and an
        // Expires header more than 29 days ahead.
        assertEquals("max-age=604800, public", page.getHeaderField("Cache-Control"));
        assertTrue(page.getExpiration() > System.currentTimeMillis() + 29L * 24 * 3600 * 1000);
        assertTrue(new String(new GZIPInputStream(page.getInputStream()).readAllBytes()).contains("<html"));
        // the forum URL comes from the properties in S3
        assertEquals(Map.of("httpUrl", server.url, "forumUrl", "http://forum.local/"), server.call(Map.class, "GET", "/urls", null));
    }

    @Test
    public void appLinks() throws Exception {
        String app = "0123456789ABCDEF0123456789ABCDEF", flow = "FEDCBA9876543210FEDCBA9876543210", link = null;
        assertEquals(200, server.request("POST", "/bulk/upload", upload(app)).getResponseCode());
        // Indexing runs after the upload returns, so the redirect is polled until it names both
        // ids; the update clause sleeps 200 ms after each try.
        for (int i = 0; i < 50 && !("/index.html#/apps/" + app + "/" + flow).equals(link); i++, Thread.sleep(200))
            link = get("/driven/" + app + "/" + flow).getHeaderField("Location");
        assertEquals("/index.html#/apps/" + app + "/" + flow, link);
        // a malformed flow id is dropped, a malformed app id is never found, an unknown one is not found
        assertEquals("/index.html#/apps/" + app, get("/driven/" + app + "/flow").getHeaderField("Location"));
        // Besides the dropped flow id: "/driven/app" redirects to /410.html, and a well-formed id
        // that matches no stored app redirects to /404.html.
        assertEquals("/410.html", get("/driven/app").getHeaderField("Location"));
        assertEquals("/404.html", get("/driven/" + flow).getHeaderField("Location"));
    }

    @Test
    public void metricsReportingAndHealth() throws Exception {
        assertEquals("OK", body(server.request("GET", "/ping", null)));
        assertEquals(404, get("/missing.css").getResponseCode());
        Map metrics = server.call(Map.class, "GET", "/ping/metrics", null);
        // The request for /missing.css just above counts as not found, so the total exceeds the OK
        // count.
        assertTrue((Integer) metrics.get("metricNotFoundRequests") >= 1);
        assertTrue((Integer) metrics.get("metricTotalRequests") > (Integer) metrics.get("metricOkRequests"));
        assertEquals(Map.of("server", Map.of("healthy", true)), server.call(Map.class, "GET", "/healthcheck", null));
        assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName("metrics:name=driven.server.servlet.root.requests")));
        // the Elasticsearch reporter writes to the server's own node
        String count = "";
        // The Elasticsearch reporter writes into metrics-* indices on its own schedule. The poll
        // waits until _count returns a count whose first digit is nonzero.
        for (int i = 0; i < 50 && !count.matches(".*\"count\":[1-9].*"); i++, Thread.sleep(200))
            count = body(es("GET", "/metrics-*/_count"));
        assertTrue(count, count.matches(".*\"count\":[1-9].*"));
        synchronized (GRAPHITE.lines) {
            assertTrue(GRAPHITE.lines.stream().anyMatch(line -> line.startsWith("driven.driven.server.servlet.root.requests.count ")));
        }
    }

    @Test
    public void offlineOrUnhealthyServer() throws Exception {
        ServerStatusManager status = instance(ServerStatusManager.class);
        // OFFLINE turns /ping into 503; finally restores ONLINE so later checks and tests see an
        // online server.
        status.setServerStatus(ServerStatus.OFFLINE);
        try {
            assertEquals(503, get("/ping").getResponseCode());
        } finally {
            status.setServerStatus(ServerStatus.ONLINE);
        }
        // an index that cannot be read
        assertEquals(200, es("DELETE", "/slice_4").getResponseCode());
        try {
            assertEquals(500, get("/ping").getResponseCode());
            assertTrue(body(server.request("GET", "/healthcheck", null)).contains("\"healthy\":false"));
        } finally {
            assertEquals(200, es("PUT", "/slice_4").getResponseCode());
        }
        assertEquals(200, get("/ping").getResponseCode());
    }

    @Test
    public void updateCheck() throws Exception {
        Update update = instance(Update.class);
        DOWNLOADS.latest = "9.9.9";
        update.checkForUpdate();
        assertTrue(update.updateAvailable());
        assertTrue(DOWNLOADS.checks.get(0).matches("/driven/latest\\.properties\\?.*&version=2\\.0\\.0&.*&license-valid=false"));
        DOWNLOADS.latest = "2.0.0";
        update.checkForUpdate();
        // The same version as the running one clears availability. After another positive check, a
        // missing latest version (null) clears it too.
        assertFalse(update.updateAvailable());
        DOWNLOADS.latest = "9.9.9";
        update.checkForUpdate();
        DOWNLOADS.latest = null;
        update.checkForUpdate();
        assertFalse(update.updateAvailable());
    }

    @Test
    public void journalArchivedToS3() throws Exception {
        // the first upload of the hour rolls the journal over: archived, split into gzip fragments, sent to S3
        assertEquals(200, server.request("POST", "/bulk/upload", upload("00000000000000000000000000000001")).getResponseCode());
        String key = null;
        // The first fragment of an archived journal ends in -0000.gz, so the poll waits for any
        // key ending that way.
        for (int i = 0; i < 50 && key == null; i++, Thread.sleep(200))
            key = S3.objects.keySet().stream().filter(name -> name.endsWith("-0000.gz")).findFirst().orElse(null);
        // The key has the form journals/<4 digits>/<2>/<2>/<2>-<name>.log-0000.gz, prefixed with
        // the configured bucket name "journals".
        assertTrue(key, key.matches("journals/\\d{4}/\\d\\d/\\d\\d/\\d\\d-.+\\.log-0000\\.gz"));
        // The fragment holds the back-dated journal's single line, while the new upload lands in
        // the fresh journal.log.
        assertEquals("{\"old\":1}\n", new String(new GZIPInputStream(new ByteArrayInputStream(S3.objects.get(key))).readAllBytes()));
        assertTrue(Files.readString(new File(JOURNAL, "journal.log").toPath()).contains("00000000000000000000000000000001"));
        // the local copy goes once it is sent
        File local = new File(JOURNAL, "archive" + key.substring("journals".length()));
        for (int i = 0; i < 50 && local.exists(); i++)
            Thread.sleep(200);
        assertFalse(local.exists());
    }

    @Test
    public void forcedArchiveSkipsWhatS3Holds() throws Exception {
        File held = new File(JOURNAL, "archive/x/held.gz"), fresh = new File(JOURNAL, "archive/x/fresh.gz");
        held.getParentFile().mkdirs();
        Files.write(held.toPath(), new byte[] {1});
        Files.write(fresh.toPath(), new byte[] {2});
        S3.objects.put("journals/x/held.gz", new byte[] {3});
        // Before the admin login here, the endpoint answers 404; after it, 200.
        assertEquals(404, server.request("POST", "/system/journal/forceArchive", null).getResponseCode());
        assertEquals(200, server.login("admin", "admin"));
        assertEquals(200, server.request("POST", "/system/journal/forceArchive", null).getResponseCode());
        // fresh.gz, absent from S3, is uploaded and its local file deleted. held.gz, already in
        // S3, keeps S3's bytes {3} and its local file.
        assertArrayEquals(new byte[] {2}, S3.objects.get("journals/x/fresh.gz"));
        assertFalse(fresh.exists());
        assertArrayEquals(new byte[] {3}, S3.objects.get("journals/x/held.gz"));
        assertTrue(held.exists());
    }
}
