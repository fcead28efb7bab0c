package driven.server;

import java.io.IOException;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 1 and the login of job 2: the server starts, answers /ping and logs the admin in. */
public class DrivenServerMainTest {

    @ClassRule
    public static ServerRule server = new ServerRule();

    @Test
    public void pingAndAdminLogin() throws IOException {
        assertEquals("OK", ServerRule.body(server.request("GET", "/ping", null)));
        assertEquals(200, server.login("admin", "admin"));
        assertEquals("admin", server.call(Map.class, "GET", "/user/session", null).get("name"));
    }

    @Test
    public void wrongPasswordRefused() throws IOException {
        assertEquals(401, server.login("admin", "wrong"));
    }
}
