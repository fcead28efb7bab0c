/*
 * Runs the server through ServerRule and checks /ping, admin login with its session, and the
 * refusal of a wrong password. It also checks that a second DrivenServerMain.start, on the port
 * the running server holds, fails with a BindException in its cause chain and prints no "ready".
 */
package driven.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.BindException;
import java.util.Map;

import org.apache.catalina.LifecycleException;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.*;

/** The server starts, answers /ping and logs the admin in; not on a port in use. */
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

    @Test
    public void takenPortFailsTheStart() throws Exception {
        // Standard output is captured here and restored in finally, so the "ready" check sees only
        // what the failed start printed, and later tests print to the console again.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            // the running server holds the port of driven.http.url
            DrivenServerMain.stop(DrivenServerMain.start());
            fail("started on a port in use");
        } catch (LifecycleException expected) {
            // indexOfType walks the whole cause chain, so the BindException may sit beneath any
            // number of wrapping exceptions.
            assertTrue("not the port: " + expected, ExceptionUtils.indexOfType(expected, BindException.class) >= 0);
        } finally {
            System.setOut(console);
        }
        assertFalse(out.toString().contains("ready"));
    }
}
