/*
 * Covers user accounts, sessions, password changes and the forgot-password mail, on a server that
 * requires sessions. GreenMail starts in a static block before the server rule is built, so its
 * dynamic port can go into the server's smtp properties. Requests go through call and status,
 * which serialise a body with the shared JSON mapper, and at walks the nested answers. login can
 * wait out the search refresh after an account change, and mailTo polls the received mail for a
 * pattern.
 */
package driven.server.rest;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import driven.server.ServerRule;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.*;

/** Accounts and sessions (sessions required) and the forgot-password mail. */
public class UserHandlerTest {

    /**
     * A dynamic port avoids clashes; the static block that follows starts the mail server before
     * the rule field below reads that port.
     */
    static GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());

    static {
        mail.start();
    }

    @ClassRule
    public static ServerRule server = new ServerRule("driven.smtp.enabled", "true", "driven.smtp.host", "127.0.0.1",
            "driven.smtp.port", "" + mail.getSmtp().getPort(), "driven.smtp.tls", "false", "driven.smtp.from",
            "driven@localhost", "driven.http.session.required", "true");

    @AfterClass
    public static void stopMail() {
        mail.stop();
    }

    /**
     * A null body sends no JSON; any other object is serialised first.
     */
    static Object call(String method, String path, Object body) throws Exception {
        return server.call(Object.class, method, path, body == null ? null : ServerRule.JSON.writeValueAsString(body));
    }

    static int status(String method, String path, Object body) throws Exception {
        return server.request(method, path, body == null ? null : ServerRule.JSON.writeValueAsString(body)).getResponseCode();
    }

    /** Follows map keys and list indexes into a JSON answer. */
    static Object at(Object json, Object... path) {
        // An Integer step indexes a list and any other step is a map key, so at(x, "errors", 0,
        // "name") reads x.errors[0].name.
        for (Object step : path)
            json = step instanceof Integer ? ((List) json).get((Integer) step) : ((Map) json).get(step);
        return json;
    }

    /** Logins search the users: an update shows after Elasticsearch's refresh (1 s). */
    static void login(String name, String password, int expected, boolean afterUpdate) throws Exception {
        // Waits 1.2 s, longer than the 1 s refresh, so a changed password or a deactivation is
        // visible to the login search.
        if (afterUpdate)
            Thread.sleep(1200);
        assertEquals(expected, server.login(name, password));
    }

    /** The first match of the pattern in the mail with that subject to that address. */
    static Matcher mailTo(String to, String subject, String pattern) throws Exception {
        // Scans all mail again up to 100 times, sleeping 100 ms after each pass (about 10 s); only
        // the first recipient is compared.
        for (int i = 0; i < 100; i++, Thread.sleep(100))
            for (MimeMessage message : mail.getReceivedMessages())
                if (message.getSubject().equals(subject) && message.getAllRecipients()[0].toString().equals(to)) {
                    Matcher matcher = Pattern.compile(pattern).matcher(GreenMailUtil.getBody(message));
                    // A mail that matches the subject and recipient but not the pattern fails here
                    // instead of being skipped.
                    assertTrue(matcher.find());
                    return matcher;
                }
        throw new AssertionError("no mail '" + subject + "' to " + to);
    }

    static String user(String name) throws Exception {
        // Each user gets the email name@localhost and the password name-secret.
        return (String) at(call("POST", "/user", Map.of("name", name, "email", name + "@localhost", "password", name + "-secret")), "id");
    }

    /**
     * The answer maps buckets to Integer counts, and the sum comes back as a long.
     */
    static long sum(Object weeks) {
        return ((Map<?, Integer>) weeks).values().stream().mapToInt(Integer::intValue).sum();
    }

    @Test
    public void accountsAndSessions() throws Exception {
        login("admin", "admin", 200, false);
        // Reads the admin's own id from the session, then the first team he belongs to.
        String teamId = (String) at(call("GET", "/user/" + at(call("GET", "/user/session", null), "id") + "/teams", null), 0, "id");
        String id = (String) at(call("POST", "/user", Map.of("name", "bob", "email", "bob@localhost", "password", "bob-secret", "teamId", teamId)), "id");
        // The creation mail carries the password that was set.
        mailTo("bob@localhost", "Driven user account created", "bob-secret");
        // carol is made, while the existing name bob is reported in errors.
        Object bulk = call("POST", "/user/users", Map.of("users", List.of(Map.of("name", "carol", "password", "carol-secret"), Map.of("name", "bob"))));
        assertEquals("bob", at(bulk, "errors", 0, "name"));
        // The token "aro" matches part of carol's name.
        assertEquals("carol", at(call("GET", "/user/lookup?token=aro", null), 0, "name"));
        call("POST", "/invitation", Map.of("teamId", teamId, "invitees", List.of(Map.of("name", "carol"))));

        login("bob", "bob-secret", 200, false);
        // A user whose password an admin set must change it, and the change clears the flag.
        assertEquals(true, at(call("GET", "/user/session", null), "mustChangePassword"));
        assertEquals(false, at(call("PUT", "/user/password", Map.of("currentPassword", "bob-secret", "newPassword", "bob-secret-2")), "mustChangePassword"));
        assertEquals("robert@localhost", at(call("PUT", "/user/" + id, Map.of("email", "robert@localhost")), "email"));
        assertEquals(teamId, at(call("GET", "/user/" + id, null), "teams", 0, "id"));
        assertEquals(204, status("POST", "/user/logout", null));
        assertEquals(401, status("GET", "/user/session", null));
        // Waits because the password was just changed.
        login("bob", "bob-secret-2", 200, true);
        login("carol", "carol-secret", 200, false);
        String carol = (String) at(call("GET", "/user/session", null), "id");
        assertEquals(teamId, at(call("GET", "/user/invitations", null), 0, "team", "id"));

        login("admin", "admin", 200, true);
        // The unknown team id is reported, while the real one is still added.
        assertEquals(List.of("none"), at(call("POST", "/user/teams", Map.of("userId", carol, "teamIds", List.of(teamId, "none"))), "errors"));
        assertEquals(teamId, at(call("GET", "/user/" + carol + "/teams", null), 0, "id"));
        List<Map> users = (List<Map>) call("GET", "/user/users", null);
        // The creation counts add up to the number of users, and the last-login counts to the
        // users who have a lastLogin.
        assertEquals(users.size(), sum(call("GET", "/user/creation", null)));
        assertEquals(users.stream().filter(user -> user.get("lastLogin") != null).count(), sum(call("GET", "/user/last-login", null)));
        call("PUT", "/user/regenerate-password/" + id, null);
        // Captures the non-space text between "changed to: " and the full stop.
        String password = mailTo("robert@localhost", "Driven password changed", "changed to: (\\S+)\\.").group(1);
        login("bob", password, 200, true);
        login("admin", "admin", 200, false);
        assertEquals(List.of(), at(call("PUT", "/user/deactivate", Map.of("deactivate", "true", "ids", List.of(id))), "errors"));
        // A deactivated account is refused with 401 once the refresh has passed.
        login("bob", password, 401, true);
        login("admin", "admin", 200, false);
        assertEquals(204, status("DELETE", "/user/" + id, null));
        assertEquals(404, status("GET", "/user/" + id, null));
    }

    @Test
    public void permissionsAndErrors() throws Exception {
        login("admin", "admin", 200, false);
        String adminId = (String) at(call("GET", "/user/session", null), "id");
        HttpURLConnection created = server.request("POST", "/user", "{\"name\":\"dave\",\"password\":\"dave-secret\"}");
        String id = (String) ServerRule.JSON.readValue(ServerRule.body(created), Map.class).get("id");
        // The create answer's Location is the server url plus /user/ and the new id.
        assertEquals(server.url + "/user/" + id, created.getHeaderField("Location"));
        assertEquals(400, status("POST", "/user", Map.of("email", "x@localhost")));
        assertEquals(404, status("GET", "/user/nobody", null));
        // An admin cannot delete his own account, and the request fails with 500.
        assertEquals(500, status("DELETE", "/user/" + adminId, null));

        login("dave", "dave-secret", 200, false);
        assertEquals(403, status("GET", "/user/users", null));
        assertEquals(403, status("GET", "/user/" + adminId, null));
        // A non-admin's isAdmin flag is ignored.
        assertEquals(false, at(call("PUT", "/user/" + id, Map.of("isAdmin", "true")), "isAdmin"));
        // error_property names the field that failed: a wrong current password here, and a
        // too-short new one below.
        assertEquals("currentPassword", at(call("PUT", "/user/password", Map.of("currentPassword", "wrong", "newPassword", "long-enough")), "error_property"));
        assertEquals("newPassword", at(call("PUT", "/user/password", Map.of("currentPassword", "dave-secret", "newPassword", "short")), "error_property"));
    }

    @Test
    public void forgotPasswordTicketMailedAndRedeemed() throws Exception {
        login("admin", "admin", 200, false);
        user("erin");
        assertEquals(204, status("POST", "/user/forgot-password", Map.of("username", "erin")));
        // Pattern.quote makes the url's dots and colons literal, and group 1 is the ticket path.
        String link = mailTo("erin@localhost", "Password retrieval notification", Pattern.quote(server.url) + "(/user/forgot-password/\\S+)").group(1);
        HttpURLConnection redeem = server.request("GET", link, null);
        // Redeeming redirects to the reset page and mails a new password; a second use answers
        // only 204.
        assertEquals(307, redeem.getResponseCode());
        assertEquals(server.url + "/index.html#/resetPassword", redeem.getHeaderField("Location"));
        login("erin", mailTo("erin@localhost", "Driven password changed", "changed to: (\\S+)\\.").group(1), 200, true);
        assertEquals(204, status("GET", link, null));
    }
}
