/*
 * Checks the read side of the server against one uploaded data set: the app, flow, step, node and
 * slice views, scope browsing, granular rates and timelines, and the access rules. The upload
 * method posts six documents in a single bulk upload and waits until the indices show them. The
 * tests then run in name order (appViews, browseScopes, granularData, rulesAndErrors). That order
 * matters because appViews and granularData upload further documents, and rulesAndErrors stops the
 * running app and ends as admin. Every test logs in as admin first, since the previous test may
 * have left another session.
 */
package driven.server.rest;

import driven.common.datamodel.graph.dot.DOTGraphFactory;
import driven.common.es.client.core.ESGraphClient;
import driven.management.meta.GraphType;
import driven.server.ServerRule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static driven.server.ServerRule.JSON;
import static org.junit.Assert.*;

/**
 * App views, scope navigation and granular data over a finished app (flow, step,
 * node, slice) and a just started one, uploaded as the client sends them. Apps are hidden from
 * users outside their team.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppViewsTest {

    /**
     * With default app visibility set to false, a user sees only the apps of their own team, which
     * the viewer checks in rulesAndErrors rely on.
     */
    @ClassRule
    public static ServerRule server = new ServerRule("driven.apps.visibility.default", "false");

    /**
     * Each id is its character followed by thirty zeros and a 1, 32 characters in all, so the ids
     * differ only in their first character.
     */
    static final String APP = id('A'), FLOW = id('F'), STEP = id('5'), NODE = id('4'), SLICE = id('C'), STARTED = id('B');
    /**
     * One minute before the class loads; every document time below is an offset from it.
     */
    static final long T = System.currentTimeMillis() - 60000;

    static String id(char c) {
        return c + "0".repeat(30) + "1";
    }

    /**
     * Every vertex names the shared STEP id in stepID, so the graph is tied to the single uploaded
     * step.
     */
    static String vertex(String id, String type, String more) {
        return "{\"id\":\"" + id + "\",\"graphType\":\"" + type + "\",\"name\":\"" + id + "\",\"stepID\":[\"" + STEP + "\"]," + more + "}";
    }

    /**
     * Three vertices and two edges, in → count → out, reused as the flow graph and the node graph;
     * appViews expects the vertex order to give in index 0 and count index 1.
     */
    static final String GRAPH = ",\"graph\":{\"vertices\":[" + vertex("in", "tap", "\"role\":\"source\",\"schemeType\":\"TextLine\"")
            + "," + vertex("count", "pipe", "\"type\":\"Every\"") + "," + vertex("out", "tap", "\"role\":\"sink\",\"schemeType\":\"TextLine\"")
            + "],\"edges\":[{\"graphType\":\"pipe\",\"sourceID\":\"in\",\"targetID\":\"count\"},{\"graphType\":\"pipe\",\"sourceID\":\"count\",\"targetID\":\"out\"}]}";

    static final String TAPS = ",\"sources\":[{\"id\":\"in\",\"name\":\"in\"}],\"sinks\":[{\"id\":\"out\",\"name\":\"out\"}]";

    /**
     * Builds a scope document whose times follow from T. For a finished status, submitTime is
     * T+1000, runTime T+2000 and finishedTime T+52000, and duration is 50000, which is
     * finishedTime − runTime. A RUNNING document gets finishedTime 0 and no duration field.
     * Parents are typed by position as app, flow, step, node, so they must be passed in that order
     * and there can be at most four.
     */
    static String doc(String type, String id, String name, String status, String more, String... parents) {
        boolean done = !status.equals("RUNNING");
        StringBuilder json = new StringBuilder(String.format("{\"id\":\"%s\",\"type\":\"%s\",\"name\":\"%s\",\"status\":\"%s\",\"pendingTime\":%d,"
                + "\"startTime\":%d,\"submitTime\":%d,\"runTime\":%d,\"finishedTime\":%d,\"lastUpdateTime\":%d%s%s", id, type, name, status, T, T,
                T + 1000, T + 2000, done ? T + 52000 : 0, T + 52000, done ? ",\"duration\":50000" : "", more));
        String[] types = {"app", "flow", "step", "node"};
        for (int i = 0; i < parents.length; i++)
            json.append(i == 0 ? ",\"parents\":[" : ",").append("{\"type\":\"" + types[i] + "\",\"id\":\"" + parents[i] + "\"}");
        // With no parents the object is closed right away; otherwise the parents array opened by
        // the first parent is closed as well.
        return json.append(parents.length == 0 ? "}" : "]}").toString();
    }

    /**
     * Wraps a document as a PutItem. %1$s and %3$s reuse the timestamp and the id, so mapKey reads
     * timestamp:id. The ordinary arguments go on in order to give scopeType such as appScope and
     * indexTimestamp T. The value is the document serialized as a JSON string, not as a nested
     * object.
     */
    static String item(String type, String id, String value) throws IOException {
        return String.format("{\"pluginVersion\":\"2.0.1\",\"timestamp\":%d,\"type\":\"%s\",\"key\":\"%s\",\"mapKey\":\"%1$s:%3$s\",\"scopeType\":\"%sScope\","
                + "\"indexTimestamp\":%d,\"value\":%s}", System.currentTimeMillis(), type, id, type, T, JSON.writeValueAsString(value));
    }

    static <T> T get(Class<T> type, String path) throws IOException {
        return server.call(type, "GET", path, null);
    }

    static <T> T post(Class<T> type, String path, Object body) throws IOException {
        return server.call(type, "POST", path, JSON.writeValueAsString(body));
    }

    static int status(String method, String path, Object body) throws IOException {
        // Returns only the status code, so it can probe paths that answer errors.
        return server.request(method, path, body == null ? null : JSON.writeValueAsString(body)).getResponseCode();
    }

    @BeforeClass
    public static void upload() throws Exception {
        String app = ",\"owner\":\"alice\",\"pluginVersion\":\"2.0.1\"", counts = ",\"countMappers\":1,\"kind\":\"MAPPER\"";
        // One upload holds the whole finished hierarchy (app → flow → step → node → slice) and a
        // second, RUNNING app; the answer lists one key per stored item.
        List<String> keys = post(List.class, "/bulk/upload", JSON.readTree("[" + String.join(",",
                item("app", APP, doc("app", APP, "Word Count", "SUCCESSFUL", app)),
                item("flow", FLOW, doc("flow", FLOW, "count", "SUCCESSFUL", GRAPH + TAPS, APP)),
                item("step", STEP, doc("step", STEP, "(1/1) out", "SUCCESSFUL", counts, APP, FLOW)),
                item("node", NODE, doc("node", NODE, "mapper", "SUCCESSFUL", counts + GRAPH, APP, FLOW, STEP)),
                item("slice", SLICE, doc("slice", SLICE, "m0", "SUCCESSFUL", counts, APP, FLOW, STEP, NODE)),
                item("app", STARTED, doc("app", STARTED, "Log Parser", "RUNNING", app))) + "]"));
        assertEquals(6, keys.size());
        assertEquals(200, server.login("admin", "admin"));
        // the indices show new documents after their refresh
        for (int i = 0; i < 50 && !(status("GET", "/scope/slice/" + SLICE, null) == 200
                && get(Map.class, "/render/team-app-counts").containsValue(2)); i++)
            Thread.sleep(100);
    }

    @Test
    public void appViews() throws Exception {
        assertEquals(200, server.login("admin", "admin"));
        // Both uploaded apps are counted, the running one included.
        Map all = get(Map.class, "/render/all_apps");
        assertEquals(2, all.get("app_total"));
        String tsv = ServerRule.body(server.request("GET", "/render/tsv_all_apps", null));
        assertTrue(tsv.contains("\tWord Count\tSUCCESSFUL\t"));
        // the running app has no duration: its row keeps the header's columns all the same
        assertEquals(1, tsv.lines().map(line -> line.split("\t", -1).length).distinct().count());
        assertEquals("Word Count", ((Map) get(Map.class, "/render/app?appId=" + APP).get("app")).get("name"));
        assertTrue(ServerRule.body(server.request("GET", "/render/tsv_app?appId=" + APP, null)).contains(FLOW + "\tflow\tcount\t"));
        // The flow view nests each step's nodes and each node's slices; the one step holds the one
        // node, which holds the one slice.
        Map node = (Map) ((List) ((Map) ((List) get(Map.class, "/render/flow?flowId=" + FLOW).get("steps")).get(0)).get("nodes")).get(0);
        assertEquals(NODE, node.get("id"));
        assertEquals(1, ((List) node.get("slices")).size());
        assertTrue(JSON.writeValueAsString(get(Map.class, "/render/metadata?view=all_apps")).contains("\"fieldName\":\"owner\""));
        // The summary counts both apps.
        assertEquals(2, ((Map) get(Map.class, "/render/runtime_stats").get("summary")).get("totalCount"));
        // three frequency fields nest level under level
        assertEquals(List.of(Map.of("status", "SUCCESSFUL", "owner,name", List.of(Map.of("owner", "alice", "name", List.of(Map.of("name", "word count", "count", 1)))))),
                ((Map) get(Map.class, "/render/all_apps?frequencyFields=status,owner,name&app.status=SUCCESSFUL").get("frequencyFieldsValues")).get("status,owner,name"));
        // Both apps start at T, so the year histogram has a single bucket holding 2.
        assertEquals(List.of(2), List.copyOf(((Map) get(Map.class, "/render/histogram/year").get("histogram")).values()));

        Map raw = get(Map.class, "/data/" + FLOW);
        // The raw flow document links its step as a full data URL.
        assertEquals(List.of(server.url + "/data/" + STEP), raw.get("_steps"));
        Map graph = get(Map.class, "/graph/" + FLOW);
        assertEquals(3, ((List) graph.get("nodes")).size());
        // The first link runs from vertex 0 (in) to vertex 1 (count).
        assertEquals(List.of(0, 1), List.of(((Map) ((List) graph.get("links")).get(0)).get("source"), ((Map) ((List) graph.get("links")).get(0)).get("target")));
        // the DOT form of the same graph, as the library writes it (no endpoint serves it)
        ByteArrayOutputStream dot = new ByteArrayOutputStream();
        // The raw flow _source is narrowed to its element graph and written as DOT into memory.
        new DOTGraphFactory().writeGraph(ESGraphClient.narrowDocument(GraphType.element, (Map) raw.get("_source")), GraphType.element, new PrintStream(dot));
        assertTrue(dot.toString().startsWith("digraph element {") && dot.toString().contains("0 -> 1[]"));
        // fcheck counts the documents below the app at each level: one of each for the finished
        // hierarchy.
        assertEquals(Map.of("id", APP, "type", "app", "flow", 1, "step", 1, "node", 1, "slice", 1), get(Map.class, "/fcheck/" + APP));
        // a slice with no node, of the other app: each level counts the id's own documents
        String lone = id('9');
        // The slice names STARTED as its app and two ids that have no document as its flow and
        // step, and it has no node parent.
        post(List.class, "/bulk/upload", JSON.readTree("[" + item("slice", lone, doc("slice", lone, "m9", "SUCCESSFUL", "", STARTED, id('2'), id('3'))) + "]"));
        for (int i = 0; i < 50 && status("GET", "/scope/slice/" + lone, null) != 200; i++)
            Thread.sleep(100);
        // Only the slice exists below STARTED, so flow, step and node stay at 0 while slice is 1.
        assertEquals(Map.of("id", STARTED, "type", "app", "flow", 0, "step", 0, "node", 0, "slice", 1), get(Map.class, "/fcheck/" + STARTED));
    }

    @Test
    public void browseScopes() throws Exception {
        assertEquals(200, server.login("admin", "admin"));
        assertEquals("Word Count", get(Map.class, "/scope/app/" + APP).get("name"));
        // Pairs of a child listing under /scope and the id expected first in it; the last pair
        // asks for slices through a query by parent id.
        String[][] children = {{"/app/" + APP + "/flows", FLOW}, {"/flow/" + FLOW + "/steps", STEP}, {"/step/" + STEP + "/nodes", NODE},
                {"/step/" + STEP + "/slices", SLICE}, {"/node/" + NODE + "/slices", SLICE}, {"/query?type=slice&parent-id=" + NODE, SLICE}};
        for (String[] child : children)
            assertEquals(child[1], ((Map) get(List.class, "/scope" + child[0]).get(0)).get("id"));
        assertEquals("m0", get(Map.class, "/scope/slice/" + SLICE).get("name"));
        // a parent without children yet gives an empty list
        assertEquals(List.of(), get(List.class, "/scope/app/" + STARTED + "/flows"));
    }

    @Test
    public void granularData() throws Exception {
        assertEquals(200, server.login("admin", "admin"));
        // Asks for the id and status of every app, together with the names of their teams.
        Map details = post(Map.class, "/granular/allAppsStatusDetails", Map.of("fields", List.of("id", "status"), "fetchTeamNames", true));
        assertEquals("RUNNING", ((Map) ((Map) details.get("appFields")).get(STARTED)).get("status"));
        // The apps were uploaded without an API key and are listed under the Default team.
        assertEquals("Default", ((Map) ((List) ((Map) details.get("teams")).get(APP)).get(0)).get("name"));
        // Slice rates are kept only for the app still RUNNING, which is STARTED until
        // rulesAndErrors stops it.
        assertEquals(Set.of(STARTED), ((Map) details.get("sliceRates")).keySet());
        assertEquals("Default", ((Map) ((List) post(Map.class, "/granular/teamsForAppIds", Map.of("appIds", List.of(APP))).get(APP)).get(0)).get("name"));
        List<Map> rates = (List) post(Map.class, "/granular/sparklineFor", Map.of("parentIds", List.of(APP), "parentType", "app")).get(APP);
        // The count arrives as a string; at least one sample of APP's sparkline has its one slice
        // running.
        assertTrue(rates.stream().anyMatch(rate -> rate.get("runningSliceCount").equals("1")));
        assertEquals(T + 52000, ((Number) get(Map.class, "/granular/app/" + APP + "/timeline").get("finishedTime")).longValue());
        Map<String, Integer> sliceRate = get(Map.class, "/granular/step/" + STEP + "/sliceRate");
        // The step's single slice gives a peak rate of 1.
        assertEquals(1, (int) sliceRate.values().stream().max(Integer::compare).get());
        // a slice running for three minutes counts in every minute since its start
        String step = id('7'), running = id('8'), other = id('6');
        // A RUNNING step under APP and an id with no document; the slice lists the same id as both
        // its flow and its node parent.
        post(List.class, "/bulk/upload", JSON.readTree("[" + item("step", step, doc("step", step, "(1/1) m", "RUNNING", "", APP, other)) + ","
                + item("slice", running, doc("slice", running, "m1", "RUNNING", "", APP, other, step, other)
                .replace("\"startTime\":" + T, "\"startTime\":" + (T - 120000))) + "]"));
        String path = "/granular/step/" + step + "/sliceRate";
        // Polls until the new step's rate answers and holds a 1.
        for (int i = 0; i < 50 && (status("GET", path, null) != 200 || !get(Map.class, path).containsValue(1)); i++) // not stored yet
            Thread.sleep(100);
        List<Integer> counts = List.copyOf(((Map<String, Integer>) get(Map.class, path)).values());
        // With a start three minutes ago, the last three minutes each count the one running slice.
        assertEquals(List.of(1, 1, 1), counts.subList(counts.size() - 3, counts.size()));
    }

    @Test
    public void rulesAndErrors() throws Exception {
        assertEquals(200, server.login("admin", "admin"));
        String unknown = id('E');
        // Unknown 32-character ids and the short id F000 all answer 404, whether read directly,
        // through scope or through the views.
        for (String path : new String[]{"/data/" + unknown, "/fcheck/" + unknown, "/scope/app/" + unknown, "/scope/app/" + unknown + "/flows", "/scope/flow/F000",
                "/render/app?appId=" + unknown, "/graph/" + unknown, "/scope/query?type=step&parent-id=F000"})
            assertEquals(path, 404, status("GET", path, null));
        // A scope query by type and id, with no parent-id, is refused as a bad request.
        assertEquals(400, status("GET", "/scope/query?type=app&id=" + APP, null));
        post(Map.class, "/user", Map.of("name", "viewer", "email", "viewer@localhost", "password", "viewer-secret"));

        // Polls up to thirty times, about three seconds, until the new viewer can log in.
        for (int i = 0; i < 30 && server.login("viewer", "viewer-secret") != 200; i++)
            Thread.sleep(100);
        // the apps of a team the user is not in stay hidden
        assertEquals(0, get(Map.class, "/render/all_apps").get("app_total"));
        assertEquals(403, status("GET", "/render/app?appId=" + APP, null));
        assertEquals(403, status("GET", "/render/flow?flowId=" + FLOW, null));
        assertEquals(403, status("POST", "/granular/teamsForAppIds", Map.of("appIds", List.of(APP))));
        assertEquals(403, status("POST", "/scope/stopApp/", Map.of("ids", List.of(STARTED))));
        server.request("POST", "/user/logout", null).getResponseCode();
        // After logout every view needs a login again.
        assertEquals(401, status("GET", "/render/all_apps", null));

        assertEquals(200, server.login("admin", "admin"));
        // Stopping STARTED runs last, so the earlier checks still see it RUNNING.
        assertEquals(200, status("POST", "/scope/stopApp/", Map.of("ids", List.of(STARTED))));
        assertEquals("STOPPED", get(Map.class, "/scope/app/" + STARTED).get("status"));
    }
}
