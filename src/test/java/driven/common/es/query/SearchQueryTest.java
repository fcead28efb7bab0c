/*
 * Stores three apps and two flows in an embedded Elasticsearch node, binds the apps to the default
 * team, and runs search texts through ESSearchClient as the admin user. The indices must exist and
 * be refreshed before the bulk put, and a second refresh makes the bindings searchable before any
 * query runs. The item helper builds each document's JSON, linking a flow to its app through a
 * parents entry.
 */
package driven.common.es.query;

import driven.common.es.ESNodeRule;
import driven.common.es.client.core.ESCascadingBulkClient;
import driven.common.es.client.core.ESSearchClient;
import driven.common.es.client.entity.EntityManager;
import driven.common.es.index.TimeBasedIndex;
import driven.common.es.index.cascading.CascadingIndexClient;
import driven.common.es.index.entity.EntityIndexClient;
import driven.common.es.query.search.SearchQuery;
import driven.common.es.query.search.SearchQueryParser;
import driven.management.rest.PutItem;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.*;

/** A search text parsed and turned into ES filters by the visitors, run on stored apps. */
public class SearchQueryTest {

    @Rule
    public ESNodeRule es = new ESNodeRule();

    @Test
    public void searchTextFindsTheMatchingAppsOfTheUsersTeams() throws Exception {
        long now = System.currentTimeMillis();
        assertTrue(new EntityIndexClient(es.provider()).doIndexCreation(now));
        assertTrue(new CascadingIndexClient(es.provider()).doIndexCreation(now));
        es.refresh();
        new ESCascadingBulkClient(es.provider()).put(Arrays.asList(item("app", "A1", "Word Count", "SUCCESSFUL", null, now),
                item("app", "A2", "Word Count", "FAILED", null, now), item("app", "A3", "Log Parser", "SUCCESSFUL", null, now),
                item("flow", "F1", "count", "FAILED", "A1", now), item("flow", "F3", "parse", "SUCCESSFUL", "A3", now)));
        EntityManager manager = new EntityManager(es.provider());
        String index = es.indexManager().getTimeBasedIndex(TimeBasedIndex.IndexType.DRIVEN_GENERAL).getIndexName(now);
        // Each app is bound to the default team in the general index named for that time.
        for (String id : new String[]{"A1", "A2", "A3"})
            manager.bind(id, manager.getDefaultTeam(), index);
        es.refresh();

        ESSearchClient client = new ESSearchClient(es.provider(), null, "admin");
        // The quoted phrase matches "Word Count" regardless of case; A2 fails on status and A3 on
        // name, leaving A1, and fields:id,name limits what comes back.
        SearchQuery query = new SearchQuery("app:( name:\"word count\" status:successful ) fields:id,name", new SearchQueryParser());
        Map<String, Map<String, Object>> result = client.runSearchQuery(query).getResult();
        assertEquals(Collections.singleton("A1"), result.keySet());
        assertEquals("Word Count", result.get("A1").get("name"));
        // a filter on another level: the apps with a failed flow
        query = new SearchQuery("app:( flow:( status:failed ) )", new SearchQueryParser());
        // A nested flow filter selects apps through their children: only F1 failed, and its parent
        // is A1, while F3 under A3 succeeded.
        assertEquals(Collections.singleton("A1"), client.runSearchQuery(query).getResult().keySet());
    }

    private static PutItem item(String type, String id, String name, String status, String appId, long time) {
        // pendingTime is set to the given time; a null appId leaves out the parents field,
        // otherwise it holds one app parent with that id.
        String json = String.format("{\"id\":\"%s\",\"type\":\"%s\",\"name\":\"%s\",\"status\":\"%s\",\"pendingTime\":%d%s}", id, type, name,
                status, time, appId == null ? "" : ",\"parents\":[{\"type\":\"app\",\"id\":\"" + appId + "\"}]");
        return PutItem.create("key", "1.0", time, type, id, id, type, time, json);
    }
}
