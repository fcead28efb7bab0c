/*
 * Covers the team endpoints: leading a team, membership rules, discovery, and moving a team's
 * contents to another team. The server starts with team discoverability enabled, and bob and carl
 * are made once for all tests. Each test makes its own teams as admin, so admin leads them and
 * starts as a member. The migrate test uploads an app under the source team's key and polls the
 * stats until the app is counted, because indexing does not finish with the request.
 */
package driven.server.rest;

import driven.server.ServerRule;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Teams (TeamHandler, TeamDataHandler, TeamReportHandler). */
public class TeamHandlerTest {

    /**
     * The default team's id; the server refuses to delete this team.
     */
    static final String DEFAULT_TEAM = "000000009D0147679D34B0BA00000000";

    @ClassRule
    public static ServerRule server = new ServerRule("driven.apps.discoverability.team.config", "true");
    static String bob, carl;

    @BeforeClass
    public static void users() throws IOException {
        server.login("admin", "admin");
        bob = (String) map("POST", "/user", "{\"name\":\"bob\",\"password\":\"bob-pw\"}").get("id");
        carl = (String) map("POST", "/user", "{\"name\":\"carl\",\"password\":\"carl-pw\"}").get("id");
    }

    static Map map(String method, String path, String json) throws IOException {
        return server.call(Map.class, method, path, json);
    }

    static int code(String method, String path, String json) throws IOException {
        return server.request(method, path, json).getResponseCode();
    }

    static String team(String json) throws IOException {
        return (String) ((Map) map("POST", "/team", json).get("team")).get("id");
    }

    static String ids(String... ids) { return "{\"ids\":[\"" + String.join("\",\"", ids) + "\"]}"; }

    @Test
    public void leaderRunsTeam() throws IOException {
        server.login("admin", "admin");
        // The create answer holds the team and its keys, and those keys must equal what GET
        // .../keys returns.
        Map created = map("POST", "/team", "{\"name\":\"red\"}");
        String id = (String) ((Map) created.get("team")).get("id");
        assertEquals(created.get("keys"), server.call(List.class, "GET", "/team/" + id + "/keys", null));
        assertEquals(List.of(), map("POST", "/team/" + id + "/users", ids(bob)).get("errors"));
        // Two members: admin, who made and leads the team, and bob.
        assertEquals(2, map("GET", "/team/" + id + "/stats", null).get("members"));
        Map link = (Map) ((List) map("POST", "/team/" + id + "/links", "{\"name\":\"wiki\",\"type\":\"doc\",\"baseURL\":\"http://localhost/\"}").get("externalLinks")).get(0);
        map("POST", "/team/" + id + "/msgRules", "{\"onEvent\":\"FAILED\",\"connId\":\"c1\",\"template\":\"t\"}");
        assertEquals(200, code("DELETE", "/team/" + id + "/links/" + link.get("id"), null));
        // bob must already be a member before he can take over as leader.
        assertEquals(bob, map("PUT", "/team/" + id + "/change-leader/" + bob, null).get("leaderId"));

        Map data = map("GET", "/team-data/" + id, null);
        assertEquals("bob", ((Map) data.get("leader")).get("name"));
        assertEquals(2, ((Collection) data.get("members")).size());
        // One link was added and then deleted, leaving 0 links and 1 message rule.
        assertEquals(List.of(0, 1), List.of(((List) data.get("externalLinks")).size(), ((List) data.get("messageRules")).size()));
        // counts come from aggregations over relations and bindings (none yet)
        Map row = ((List<Map>) map("GET", "/team-data/all", null).get("teams")).stream().filter(t -> id.equals(t.get("id"))).findFirst().get();
        // The bulk listing counts 2 members and 0 apps, since no app is bound yet.
        assertEquals(List.of(2, 0), List.of(row.get("memberCount"), row.get("appCount")));
        // The report maps each team id to a count, here 2.
        assertEquals(2, map("GET", "/team-report", null).get(id));
        assertTrue(map("GET", "/team/data", null).containsKey("teamGroups"));
    }

    @Test
    public void membersLeadersOutsidersAndDiscovery() throws IOException {
        server.login("admin", "admin");
        String admin = (String) map("GET", "/user/session", null).get("id");
        String id = team("{\"name\":\"blue\"}"), open = team("{\"name\":\"open\",\"appDiscoverability\":\"true\"}");
        map("POST", "/team/" + id + "/users", ids(bob));
        assertEquals(403, code("DELETE", "/team/" + DEFAULT_TEAM, null));
        // The leader cannot be removed from his own team, so this gets 400.
        assertEquals(400, code("DELETE", "/team/" + id + "/users/" + admin, null)); // the leader stays
        server.login("carl", "carl-pw");
        assertEquals(403, code("GET", "/team/" + id, null));
        assertEquals(404, code("GET", "/team/none", null));
        // carl may not look up the teams of another user.
        assertEquals(403, code("GET", "/team-data?userId=" + bob, null));
        server.login("bob", "bob-pw");
        assertEquals(200, code("GET", "/team/" + id, null));
        assertEquals(403, code("PUT", "/team/" + id, "{\"name\":\"mine\"}"));
        assertEquals(403, code("DELETE", "/team/" + id, null));
        // A member may remove himself, and afterwards he is shut out with 403.
        assertEquals(200, code("DELETE", "/team/" + id + "/users/" + bob, null)); // a member leaves
        assertEquals(403, code("GET", "/team/" + id, null));
        // The text of "other" is searched for ids, so only the opted-in team shows.
        String other = map("GET", "/team/list", null).get("other").toString(); // teams opted in to discovery
        assertTrue(other.contains(open) && !other.contains(id));
    }

    @Test
    public void migrateStripAndDelete() throws Exception {
        server.login("admin", "admin");
        Map created = map("POST", "/team", "{\"name\":\"from\"}");
        String from = (String) ((Map) created.get("team")).get("id"), to = team("{\"name\":\"to\"}");
        map("POST", "/team/" + from + "/users", ids(carl));
        map("POST", "/invitation", "{\"teamId\":\"" + from + "\",\"invitees\":[{\"name\":\"bob\"}]}");
        // an app bound to the team by its key goes along
        String app = "{\"id\":\"A1\",\"type\":\"app\",\"name\":\"a\",\"status\":\"RUNNING\"}", key = (String) ((Map) ((List) created.get("keys")).get(0)).get("id");
        server.call(List.class, "POST", "/bulk/upload", ServerRule.JSON.writeValueAsString(Map.of("pluginVersion", "2.0.1", "timestamp", 1, "type", "app",
                "key", "A1", "mapKey", "m", "scopeType", "Cascading", "indexTimestamp", 1, "apiKey", key, "value", app)));
        // Polls at most 50 times 100 ms (about 5 s) for the app count; Integer.valueOf(1).equals
        // also copes with a null count, and if it never reaches 1 the assertions below fail.
        for (int i = 0; i < 50 && !Integer.valueOf(1).equals(map("GET", "/team/" + from + "/stats", null).get("apps")); i++)
            Thread.sleep(100);
        // The migrate moves the app, carl, the key and the pending invitation; "to" ends with 2
        // members and 2 keys, while "from" keeps one user.
        assertEquals(204, code("PUT", "/team/" + from + "/migrate/" + to, null));
        for (int i = 0; i < 50 && !Integer.valueOf(1).equals(map("GET", "/team/" + to + "/stats", null).get("apps")); i++)
            Thread.sleep(100);
        assertEquals(List.of(0, 1), List.of(map("GET", "/team/" + from + "/stats", null).get("apps"), map("GET", "/team/" + to + "/stats", null).get("apps")));
        Map data = map("GET", "/team-data/" + to, null);
        assertEquals(2, ((Collection) data.get("members")).size());
        assertEquals(2, ((List) data.get("keys")).size());
        assertEquals(1, server.call(List.class, "GET", "/team/" + from + "/users", null).size());
        assertEquals(List.of(), server.call(List.class, "GET", "/team/" + from + "/invitations", null));

        // After this call "to" has a single user.
        assertEquals(204, code("PUT", "/team/" + to + "/soft", null));
        assertEquals(1, server.call(List.class, "GET", "/team/" + to + "/users", null).size());

        // The default team is refused and named in errors, while "from" is still marked deleted
        // and drops out of the bulk listing.
        assertEquals(List.of(DEFAULT_TEAM), map("DELETE", "/team", ids(from, DEFAULT_TEAM)).get("errors"));
        assertEquals(true, map("GET", "/team/" + from, null).get("deleted"));
        assertFalse(map("GET", "/team-data/all", null).toString().contains(from));
    }
}
