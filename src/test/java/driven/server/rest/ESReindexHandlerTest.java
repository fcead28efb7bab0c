/*
 * Checks the upgrade of stored data from the _3 index generation to _4. After a user and a
 * three-level app are stored, the age method moves their documents into _3 indices, so the user
 * can no longer log in. The test then drives the reindex steps through the REST API in order. It
 * creates the new indices, reindexes the three indices, then the bindings, then the Genealogy data
 * step, and after each one polls the reindex status. At the end the old data reads back from _4,
 * the binding and the login work again, and steps list their app as a parent.
 */
package driven.server.rest;

import driven.common.es.client.ESClientFactory;
import driven.server.ServerRule;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.junit.ClassRule;
import org.junit.Test;

import static driven.server.ServerRule.JSON;
import static org.junit.Assert.*;

/** The upgrade of a small stored data set from the older index generation (_3) to the new one (_4). */
public class ESReindexHandlerTest {

    static final String APP = "0123456789ABCDEF0123456789ABCDEF", FLOW = "11111111111111111111111111111111",
            STEP = "22222222222222222222222222222222", DEFAULT_TEAM = "000000009D0147679D34B0BA00000000";

    @ClassRule
    public static ServerRule server = new ServerRule();

    /** Moves the documents of a query from index_4 into index_3, as if an older server had stored them. */
    static void age(String index, QueryBuilder query) {
        // The _4 index is refreshed first so that documents written just before are found. Up to
        // 100 hits are copied with their type, id and source, then deleted from _4, and both
        // indices are refreshed so later reads see the move.
        Client es = ESClientFactory.client();
        es.admin().indices().prepareCreate(index + "_3").get();
        es.admin().indices().prepareRefresh(index + "_4").get();
        for (SearchHit hit : es.prepareSearch(index + "_4").setQuery(query).setSize(100).get().getHits())
            es.prepareIndex(index + "_3", hit.getType(), hit.getId()).setSource(hit.sourceAsString()).setRefresh(true).get();
        es.prepareDeleteByQuery(index + "_4").setQuery(query).get();
        es.admin().indices().prepareRefresh(index + "_3", index + "_4").get();
    }

    /** A PutItem as a plugin sends it: the document as a JSON string in value. */
    static String item(String type, String id, Map<String, Object> fields) throws IOException {
        // Copied so that id and type can be set, overwriting any of the same name in fields.
        Map<String, Object> value = new HashMap<>(fields);
        value.putAll(Map.of("id", id, "type", type));
        return JSON.writeValueAsString(Map.of("pluginVersion", "2.0", "timestamp", 1, "type", type, "key", id, "mapKey", "m-" + id,
                "scopeType", "Cascading", "indexTimestamp", 1, "value", JSON.writeValueAsString(value)));
    }

    static Map post(String path) throws IOException {
        return server.call(Map.class, "POST", path, null);
    }

    static Map await(String field, String status) throws Exception {
        Map state = null;
        // Polls for up to about thirty seconds, sleeping after each read, and then asserts on the
        // last state, so a timeout fails with the status actually found.
        for (int i = 0; i < 300 && (state == null || !status.equals(state.get(field))); i++, Thread.sleep(100))
            state = server.call(Map.class, "GET", "/reindex/status", null);
        assertEquals(status, state.get(field));
        return state;
    }

    @Test
    public void upgradeReindexesTheOldIndexes() throws Exception {
        assertEquals(200, server.login("admin", "admin"));
        String user = (String) server.call(Map.class, "POST", "/user", "{\"name\":\"olduser\",\"password\":\"old-secret\"}").get("id");
        // The flow names the app as its parent and the step names only the flow, so the Genealogy
        // step has something to add.
        assertEquals(200, server.request("POST", "/bulk/upload", item("app", APP, Map.of("name", "wordcount", "status", "RUNNING"))
                + item("flow", FLOW, Map.of("parents", List.of(Map.of("type", "app", "id", APP))))
                + item("step", STEP, Map.of("parents", List.of(Map.of("type", "flow", "id", FLOW))))).getResponseCode());

        // Only the new user's entity document is aged, so the admin account stays in _4.
        age("entity", QueryBuilders.idsQuery().ids(user));
        // The DrivenIndexCreationData and DrivenReindexMessage types stay in cascading_4, while
        // every other cascading document moves to _3.
        age("cascading", QueryBuilders.boolQuery().mustNot(QueryBuilders.termQuery("_type", "DrivenIndexCreationData"))
                .mustNot(QueryBuilders.termQuery("_type", "DrivenReindexMessage")));
        age("slice", QueryBuilders.matchAllQuery());
        // With its record in entity_3, the old user cannot log in until the reindex.
        assertEquals(401, server.login("olduser", "old-secret"));
        assertEquals(200, server.login("admin", "admin"));

        // Creating the new indices makes the status show both generations and the entity index
        // needing a reindex.
        assertEquals("all", post("/reindex/createNewIndexes").get("Reindex_Created"));
        Map state = await("entityReindexStatus", "REINDEX_NEEDED");
        assertEquals(Boolean.TRUE, state.get("hasNewIndexes"));
        assertEquals(Boolean.TRUE, state.get("hasPriorIndexes"));
        for (String index : new String[] {"entity_4", "cascading_4", "slice_4"})
            assertEquals(index, post("/reindex/start/" + index).get("Reindex_Started"));
        await("entityReindexStatus", "RUNNING_CURRENT");
        await("sliceReindexStatus", "RUNNING_CURRENT");
        await("cascadingReindexStatus", "RUNNING_CURRENT");
        assertEquals("REINDEX_NEEDED", await("bindingReindexStatus", "REINDEX_NEEDED").get("bindingStatus"));
        assertEquals("Binding", post("/reindex/start/Binding").get("Reindex_Started"));
        // The binding reindex runs only after the three index reindexes are current, and it
        // reports that a restart is needed.
        assertEquals(Boolean.TRUE, await("bindingReindexStatus", "RUNNING_CURRENT").get("restartNeeded"));
        // the data step: steps get their app among their parents
        assertEquals("Genealogy", post("/reindex/start/Genealogy").get("Reindex_Started"));
        await("cascadingDataMigrationStatus", "RUNNING_CURRENT");
        assertTrue(((List) ((Map) server.call(Map.class, "GET", "/data/" + STEP, null).get("_source")).get("parents")).contains(Map.of("type", "app", "id", APP)));

        Map app = (Map) server.call(Map.class, "GET", "/data/" + APP, null).get("_source");
        assertEquals("wordcount", app.get("name"));
        // Reindexed documents record the _3 index they came from.
        assertEquals("cascading_3", app.get("drivenOriginalSource"));
        assertEquals(1, server.call(Map.class, "GET", "/team/" + DEFAULT_TEAM + "/stats", null).get("apps"));
        assertEquals(200, server.login("olduser", "old-secret"));
    }

    @Test
    public void unknownStepsAndGenealogyDaysWithoutStartDateAreRefused() throws IOException {
        assertEquals(200, server.login("admin", "admin"));
        // entity_3 is not a step that can be started.
        assertEquals(404, server.request("POST", "/reindex/start/entity_3", null).getResponseCode());
        // Genealogy with indexDays but no start date answers a server error.
        assertEquals(500, server.request("POST", "/reindex/start/Genealogy?indexDays=3", null).getResponseCode());
    }
}
