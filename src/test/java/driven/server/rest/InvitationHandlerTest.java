/*
 * Covers team invitations, whose mail goes to an in-process GreenMail SMTP server, and
 * provisioning of accounts by an admin or by Basic credentials. One free port is picked first and
 * given both to GreenMail and to the server's smtp properties. The rule chain starts mail before
 * the server. Users bob and carl are made once and shared by all tests, and mails() reads what
 * GreenMail received so a test can check the text or count the messages.
 */
package driven.server.rest;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;

import driven.server.ServerRule;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Invitations (mailed through GreenMail) and provisioning (Provision, PreemptiveAuth). */
public class InvitationHandlerTest {

    /**
     * This must come before the two rules below, because static fields are set in the order
     * written and both read SMTP.
     */
    static final int SMTP = port();
    /**
     * The arguments are key/value pairs; account.create.on.email.invite is what lets an invite by
     * email make a new user.
     */
    static ServerRule server = new ServerRule("driven.smtp.enabled", "true", "driven.smtp.host", "localhost", "driven.smtp.port", "" + SMTP,
            "driven.smtp.from", "driven@localhost", "driven.smtp.tls", "false", "driven.account.create.on.email.invite", "true");
    static GreenMailRule mail = new GreenMailRule(new ServerSetup(SMTP, "localhost", "smtp"));
    @ClassRule
    public static RuleChain rules = RuleChain.outerRule(mail).around(server);
    static String carl;

    /**
     * freePort throws a checked IOException, which a static field initializer cannot throw, so it
     * is wrapped in an unchecked exception.
     */
    static int port() {
        try { return ServerRule.freePort(); } catch (IOException e) { throw new IllegalStateException(e); }
    }

    @BeforeClass
    public static void users() throws IOException {
        server.login("admin", "admin");
        map("POST", "/user", "{\"name\":\"bob\",\"password\":\"bob-pw\",\"email\":\"bob@mail.test\"}");
        // carl's id is kept so a test can invite him by id rather than by name.
        carl = (String) map("POST", "/user", "{\"name\":\"carl\",\"password\":\"carl-pw\",\"email\":\"carl@mail.test\"}").get("id");
    }

    static Map map(String method, String path, String json) throws IOException {
        return server.call(Map.class, method, path, json);
    }

    static int code(String method, String path, String json) throws IOException {
        return server.request(method, path, json).getResponseCode();
    }

    /**
     * invitees is raw JSON, such as {"name":"bob"}, placed as it stands inside the array.
     */
    static Map invite(String teamId, String invitees) throws IOException { // invitees: name, text (name or email) or id
        return map("POST", "/invitation", "{\"teamId\":\"" + teamId + "\",\"invitees\":[" + invitees + "]}");
    }

    static Map first(Map answer, String list) {
        return (Map) ((List) answer.get(list)).get(0);
    }

    static String team(String name) throws IOException {
        return (String) ((Map) map("POST", "/team", "{\"name\":\"" + name + "\"}").get("team")).get("id");
    }

    /**
     * Every message for the address is scanned and kept only on an exact subject match; all
     * matches are returned so callers can count resends.
     */
    static List<String> mails(String to, String subject) throws Exception {
        List<String> texts = new ArrayList<>();
        for (MimeMessage message : mail.getReceivedMessagesForDomain(to))
            if (subject.equals(message.getSubject())) texts.add((String) message.getContent());
        return texts;
    }

    /**
     * The header is set before getResponseCode, which is the call that sends the request.
     */
    static int basic(String credentials) throws IOException {
        HttpURLConnection connection = server.request("GET", "/provision/exists/bob", null);
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
        return connection.getResponseCode();
    }

    @Test
    public void invitedUserAccepts() throws Exception {
        server.login("admin", "admin");
        String team = team("green");
        String id = (String) ((Map) first(invite(team, "{\"name\":\"bob\"}"), "invitations").get("invitation")).get("id");
        // The mail names the inviter and the team.
        assertTrue(mails("bob@mail.test", "Driven team invitation").get(0).contains("admin has invited you to join the team green"));
        server.login("bob", "bob-pw");
        // bob's list of pending invitations starts with the one just sent.
        assertEquals(id, ((Map) server.call(List.class, "GET", "/invitation", null).get(0)).get("id"));
        Map accepted = map("PUT", "/invitation/" + id, "{\"accept\":\"true\"}");
        assertEquals(true, ((Map) accepted.get("invitation")).get("accepted"));
        // After accepting, bob can read the team; carl, who declines below, gets 403.
        assertEquals(200, code("GET", "/team/" + team, null));
    }

    @Test
    public void invitationRules() throws Exception {
        server.login("admin", "admin");
        String team = team("yellow");
        Map answer = invite(team, "{\"name\":\"nobody\"},{\"name\":\"admin\"},{\"id\":\"" + carl + "\"}");
        // Three invitees in order: an unknown name gives 404, admin gives 204 since he already
        // heads the team, and carl gets the only invitation.
        assertEquals("[404, 204]", ((List<Map>) answer.get("errors")).stream().map(e -> e.get("status")).toList().toString());
        String id = (String) ((Map) first(answer, "invitations").get("invitation")).get("id");
        // Inviting carl again by email while his invitation is pending gives 304.
        assertEquals(304, first(invite(team, "{\"text\":\"carl@mail.test\"}"), "errors").get("status"));
        assertEquals(200, code("PUT", "/invitation/" + id + "/resend", null));
        // Two mails: the first invite plus the resend.
        assertEquals(2, mails("carl@mail.test", "Driven team invitation").size());

        server.login("bob", "bob-pw");
        // bob cannot invite to a team he does not lead and gets 401.
        assertEquals(401, code("POST", "/invitation", "{\"teamId\":\"" + team + "\",\"invitees\":[]}"));
        // bob is not the invitee, so he cannot answer it.
        assertEquals(404, code("PUT", "/invitation/" + id, "{\"accept\":\"true\"}"));
        // Deleting as someone other than the creator answers 204 but leaves the invitation, which
        // carl still answers next.
        assertEquals(204, code("DELETE", "/invitation/" + id, null)); // not the creator: kept

        server.login("carl", "carl-pw");
        assertEquals(false, ((Map) map("PUT", "/invitation/" + id, "{\"accept\":\"false\"}").get("invitation")).get("accepted"));
        assertEquals(403, code("GET", "/team/" + team, null));
        code("POST", "/user/logout", null);
        // This reads the setting after logout, so no session is needed.
        assertEquals(true, map("GET", "/invitation/env", null).get("provisionOnEmail")); // no session needed
    }

    @Test
    public void invitedEmailGetsAnAccount() throws Exception {
        server.login("admin", "admin");
        // An unknown email becomes the new user's name, and that user gets a welcome mail as well
        // as the invitation.
        assertEquals("dora@mail.test", first(invite(team("pink"), "{\"text\":\"dora@mail.test\"}"), "invitations").get("name"));
        assertEquals(1, mails("dora@mail.test", "Welcome to Driven").size());
        assertEquals(1, mails("dora@mail.test", "Driven team invitation").size());
    }

    @Test
    public void adminProvisionsUser() throws Exception {
        // Taken before provisioning, so added-since includes erin.
        long before = System.currentTimeMillis();
        server.login("admin", "admin");
        assertEquals(201, code("POST", "/provision", "{\"email\":\"erin@mail.test\",\"src\":\"org\"}"));
        assertEquals(200, code("GET", "/provision/exists/erin@mail.test", null));
        Map added = (Map) server.call(List.class, "GET", "/provision/added-since/" + before, null).get(0);
        // Provisioning makes a team named after the email, with one key.
        Map team = first(added, "teams");
        assertEquals("erin@mail.test", team.get("name"));
        assertEquals(1, server.call(List.class, "GET", "/team/" + team.get("id") + "/keys", null).size());
        // (?s) lets .* run across line breaks; the capture is the non-space token after "password
        // is: ".
        String password = mails("erin@mail.test", "Welcome to the Community").get(0).replaceAll("(?s).*password is: (\\S+).*", "$1");
        assertEquals(200, server.login("erin@mail.test", password));
    }

    @Test
    public void provisionRules() throws Exception {
        server.login("admin", "admin");
        // "bob" is not an email address, so it is refused.
        assertEquals(400, code("POST", "/provision", "{\"email\":\"bob\"}"));
        assertEquals(404, code("GET", "/provision/exists/nobody", null));
        code("POST", "/user/logout", null);
        // After logout only Basic credentials count: admin gets 200, a real non-admin 403, and a
        // wrong password or unknown user 401.
        assertEquals(200, basic("admin:admin"));
        assertEquals(403, basic("bob:bob-pw"));
        assertEquals(401, basic("bob:wrong"));
        assertEquals(401, basic("nobody:x"));
    }
}
