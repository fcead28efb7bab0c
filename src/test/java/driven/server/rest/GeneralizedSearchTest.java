/*
 * Checks the search language and saved searches end to end, over HTTP against one embedded server
 * that lives for the whole class. Users made in users() and documents stored by any test stay in
 * place for later tests, so assertions check for membership rather than exact lists. Each test
 * first calls server.login, which sets the user that later requests run as. storeApps writes apps
 * straight to Elasticsearch, binds them to the default team and refreshes, so the search that
 * follows can see them. map parses a JSON answer, and code returns only the HTTP status.
 */
package driven.server.rest;

import driven.common.es.client.ESClientFactory;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.core.ESCascadingBulkClient;
import driven.common.es.client.entity.EntityManager;
import driven.common.es.index.TimeBasedIndex;
import driven.management.rest.PutItem;
import driven.server.ServerRule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.*;

/** The search language run against the indices (/searchObjectSearch) and saved searches (/savedSearch). */
public class GeneralizedSearchTest {

    /**
     * A class rule starts the server once for all tests, so saved searches made in one test are
     * still listed in the others.
     */
    @ClassRule
    public static ServerRule server = new ServerRule();

    @BeforeClass
    public static void users() throws IOException {
        server.login("admin", "admin");
        // bob is made with no team, and the search test relies on that when it expects him to see
        // no apps.
        map("POST", "/user", "{\"name\":\"bob\",\"password\":\"bobpw\"}");
    }

    @Test
    public void searchTextFindsTheMatchingApps() throws Exception {
        // The arguments are read in threes (id, name, status), so this stores A1 "Word Count"
        // SUCCESSFUL and A2 "Log Parser" FAILED.
        storeApps("A1", "Word Count", "SUCCESSFUL", "A2", "Log Parser", "FAILED");
        assertEquals(200, server.login("admin", "admin"));
        // The quoting is escaped twice: \\\" in Java becomes \" in the JSON, which is a literal
        // quote around word count in the search string; fields:id,name asks for only those two
        // fields.
        String search = "{\"searchString\":\"app:( name:\\\"word count\\\" ) fields:id,name\"}", path = "/searchObjectSearch/run_query";
        Map<?, ?> result = map("POST", path, search);
        // The answer is keyed by app id, so a key set of just [A1] shows that the quoted phrase
        // left out A2.
        assertEquals("[A1]", result.keySet().toString());
        assertEquals("Word Count", ((Map<?, ?>) result.get("A1")).get("name"));
        // A body with no searchString is refused with 400.
        assertEquals(400, code("POST", path, "{}"));

        // apps are seen through the teams they are bound to: a user of no team sees none
        assertEquals(200, server.login("bob", "bobpw"));
        // The same query run as bob returns an empty map rather than an error.
        assertTrue(map("POST", path, search).isEmpty());
        // and may not name a team he does not see
        assertEquals(500, code("POST", path, "{\"searchString\":\"app:() teams:( Default )\"}"));
    }

    @Test
    public void savedSearchLifecycle() throws Exception {
        assertEquals(200, server.login("admin", "admin"));
        // the defaults of the data file belong to the admin
        assertTrue(names().contains("Failed Apps"));
        // The params hold a number and an unknown key; the GET below shows that junk is dropped
        // and since comes back as the string "5".
        String id = id(map("POST", "/savedSearch", "{\"name\":\"mine\",\"searchParams\":{\"status\":\"failed\",\"since\":5,\"junk\":1}}"));
        Map<?, ?> search = map("GET", "/savedSearch/" + id, null);
        assertEquals(Map.of("status", "failed", "since", "5"), search.get("searchParams"));
        assertEquals("admin", search.get("createdByName"));
        assertEquals("owner", search.get("accessType"));

        // The first update sends viewParams; the next one sends none, to show they are optional.
        map("PUT", "/savedSearch/" + id, "{\"name\":\"renamed\",\"searchParams\":{\"status\":\"running\"},\"viewParams\":{}}");
        // a rename alone, without viewParams
        assertEquals(200, code("PUT", "/savedSearch/" + id, "{\"name\":\"renamed\",\"searchParams\":{\"status\":\"running\"}}"));
        assertEquals(Map.of("status", "running"), map("GET", "/savedSearch/" + id, null).get("searchParams"));
        // One real id and one unknown one: the unknown id goes into errors and the real one is
        // still copied into result.
        Map<?, ?> copied = map("POST", "/savedSearch/copy", ids(id, "none"));
        assertEquals(List.of("none"), copied.get("errors"));
        Map<?, ?> copy = (Map<?, ?>) ((List<?>) copied.get("result")).get(0);
        assertEquals("renamed - copy", copy.get("name"));
        // The delete takes an ids body and answers 204 with no content.
        assertEquals(204, code("DELETE", "/savedSearch", ids(id(copy))));
        // names() is the list's toString, so contains is a substring test; "renamed" would also
        // match inside "renamed - copy", so only the second condition proves the delete.
        assertTrue(names().contains("renamed") && !names().contains("renamed - copy"));
    }

    @Test
    public void onlyTheOwnerOrASharedLinkGivesAccess() throws Exception {
        assertEquals(200, server.login("admin", "admin"));
        // An empty body is a 400, and an unknown id is a 404.
        assertEquals(400, code("POST", "/savedSearch", "{}"));
        assertEquals(404, code("GET", "/savedSearch/none", null));
        String id = id(map("POST", "/savedSearch", "{\"name\":\"private\",\"searchParams\":{\"team\":\"T1\"}}"));

        assertEquals(200, server.login("bob", "bobpw"));
        // bob is not the owner, so reading, renaming and deleting each get 403, and a copy reports
        // the id in errors.
        assertEquals(403, code("GET", "/savedSearch/" + id, null));
        assertEquals(403, code("PUT", "/savedSearch/" + id, "{\"name\":\"x\"}"));
        assertEquals(403, code("DELETE", "/savedSearch", ids(id)));
        assertEquals(List.of(id), map("POST", "/savedSearch/copy", ids(id)).get("errors"));
        // the public defaults of the data file are open to every user
        String failed = (String) ((List<Map<?, ?>>) server.call(List.class, "GET", "/savedSearch?all=true&count=10", null)).stream()
                .filter(search -> search.get("name").equals("Failed Apps")).findFirst().get().get("id");
        // The default search is found through the all=true listing and reads as public to bob.
        assertEquals("public", map("GET", "/savedSearch/" + failed, null).get("accessType"));

        assertEquals(200, server.login("admin", "admin"));
        String share = "{\"ids\":[\"" + id + "\"],\"accessType\":";
        // "all" is not an accepted access type, so the share is refused with 400; "link" is
        // accepted with no errors.
        assertEquals(400, code("POST", "/savedSearch/share", share + "\"all\"}"));
        assertEquals(List.of(), map("POST", "/savedSearch/share", share + "\"link\"}").get("errors"));

        // shared by link: readable and copyable, without the owner's team filter
        assertEquals(200, server.login("bob", "bobpw"));
        Map<?, ?> search = map("GET", "/savedSearch/" + id, null);
        assertEquals("link", search.get("accessType"));
        // Reading through a link drops the owner's team parameter, and a copy made from it has no
        // team either.
        assertFalse(((Map<?, ?>) search.get("searchParams")).containsKey("team"));
        Map<?, ?> copy = (Map<?, ?>) ((List<?>) map("POST", "/savedSearch/copy", ids(id)).get("result")).get(0);
        assertNull(((Map<?, ?>) copy.get("searchParams")).get("team"));
    }

    static Map<?, ?> map(String method, String path, String json) throws IOException {
        return server.call(Map.class, method, path, json);
    }

    static int code(String method, String path, String json) throws IOException {
        return server.request(method, path, json).getResponseCode();
    }

    static String id(Map<?, ?> entity) {
        return (String) entity.get("id");
    }

    static String ids(String... ids) {
        // ids("a", "b") yields {"ids":["a","b"]}.
        return "{\"ids\":[\"" + String.join("\",\"", ids) + "\"]}";
    }

    static String names() throws IOException {
        // The list is returned as its toString, which is why callers test it with contains.
        return server.call(List.class, "GET", "/savedSearch", null).toString();
    }

    /** Stores apps (id, name, status, ...) as the bulk upload does, bound to the default team. */
    public static void storeApps(String... apps) throws Exception {
        // The same instant is used for the items and for getIndexName, so the binding names the
        // time-based index that matches the stored items.
        long now = System.currentTimeMillis();
        ESClientProvider es = ESClientFactory.esClientProvider();
        List<PutItem> items = new ArrayList<>();
        // If the argument count is not a multiple of three, apps[i + 1] or apps[i + 2] runs past
        // the array and throws.
        for (int i = 0; i < apps.length; i += 3)
            items.add(PutItem.create("key", "1.0", now, "app", apps[i], apps[i], "app", now, String.format(
                    "{\"id\":\"%s\",\"type\":\"app\",\"name\":\"%s\",\"status\":\"%s\",\"pendingTime\":%d}", apps[i], apps[i + 1], apps[i + 2], now)));
        new ESCascadingBulkClient(es).put(items);
        EntityManager manager = new EntityManager(es);
        // Binding to the default team is what lets admin find the apps while bob, in no team,
        // finds none.
        for (PutItem item : items)
            manager.bind(item.getKey(), manager.getDefaultTeam(), es.getIndexManager().getTimeBasedIndex(TimeBasedIndex.IndexType.DRIVEN_GENERAL).getIndexName(now));
        // Without this refresh, a search run straight away could miss the new documents.
        es.get().admin().indices().prepareRefresh().execute().actionGet();
    }
}
