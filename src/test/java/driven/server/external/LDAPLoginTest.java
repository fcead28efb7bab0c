/*
 * Starts an in-memory LDAP directory holding two people and writes a properties file naming it;
 * the server runs with the realms internal then ldap, read from that file. The static block must
 * finish before the class rule field reads settings.getPath(), which Java's textual initialisation
 * order ensures. Tests cover login and lookup of directory accounts, the limits on changing such
 * accounts, and 503 answers while the directory is down.
 */
package driven.server.external;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import driven.server.ServerRule;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Accounts of an LDAP directory log in and are looked up (realms internal,ldap). */
public class LDAPLoginTest {

    static InMemoryDirectoryServer directory;
    static File settings;

    /** The directory and the settings file naming it (driven.ldap.env.* is read from a file only). */
    static {
        try {
            InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
            // The directory listens on a free port, which getListenPort reads back for the
            // provider URL.
            config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", ServerRule.freePort()));
            directory = new InMemoryDirectoryServer(config);
            directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
            directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
            // Each person gets uid, cn, sn, a mail address, ou research and the password
            // "<name>-pw"; for example, lena logs in with lena-pw.
            for (String name : List.of("lena", "lars"))
                directory.add("dn: uid=" + name + ",ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: " + name,
                        "cn: " + name, "sn: " + name, "mail: " + name + "@example.com", "ou: research", "userPassword: " + name + "-pw");
            directory.startListening();
            settings = File.createTempFile("driven-ldap", ".properties");
            // The settings file is removed when the JVM exits.
            settings.deleteOnExit();
            // The DN template puts the login name in place of {0}: lena becomes
            // uid=lena,ou=people,dc=example,dc=com. The attr settings map uid, mail and ou to the
            // name, email and ou that lookups return.
            Files.writeString(settings.toPath(), String.join("\n", "driven.account.auth.realms=internal,ldap",
                    "driven.ldap.env.java.naming.provider.url=ldap://127.0.0.1:" + directory.getListenPort(),
                    "driven.ldap.user.dn.template=uid={0},ou=people,dc=example,dc=com",
                    "driven.ldap.search.base.dn=ou=people,dc=example,dc=com",
                    "driven.ldap.attr.username=uid", "driven.ldap.attr.email=mail", "driven.ldap.attr.ou=ou"));
        } catch (Exception exception) {
            // A failure here fails class initialisation, so the class rule never starts a server.
            throw new ExceptionInInitializerError(exception);
        }
    }

    @ClassRule
    public static ServerRule server = new ServerRule("driven.properties", settings.getPath());

    @AfterClass
    public static void stopDirectory() {
        // Closes the listener and, with true, any open connections.
        directory.shutDown(true);
    }

    static int status(String method, String path, Object body) throws Exception {
        // Sends body as JSON, or no body when it is null, and returns only the status code.
        return server.request(method, path, body == null ? null : ServerRule.JSON.writeValueAsString(body)).getResponseCode();
    }

    @Test
    public void ldapLoginAndLookup() throws Exception {
        assertEquals(200, server.login("lena", "lena-pw"));
        Map lena = server.call(Map.class, "GET", "/user/session", null);
        assertEquals(List.of("lena", "lena@example.com", true), List.of(lena.get("name"), lena.get("email"), lena.get("isExternal")));
        // The token "len" matches lena but not lars; the directory's ou attribute comes back as a
        // list.
        assertEquals(List.of(Map.of("name", "lena", "email", "lena@example.com", "isExternal", true, "ou", List.of("research"))),
                server.call(List.class, "GET", "/user/lookup?external=true&token=len", null));
    }

    @Test
    public void externalAccountRules() throws Exception {
        assertEquals(401, server.login("lars", "wrong"));
        assertEquals(200, server.login("lars", "lars-pw"));
        String id = (String) server.call(Map.class, "GET", "/user/session", null).get("id");
        // A directory account cannot change its password here: the request answers 500.
        assertEquals(500, status("PUT", "/user/password", Map.of("currentPassword", "lars-pw", "newPassword", "new-password")));

        assertEquals(200, server.login("admin", "admin"));
        // external-login checks local passwords, which accounts of the directory have not
        assertEquals(200, status("POST", "/user/external-login", Map.of("name", "admin", "password", "admin")));
        assertEquals(401, status("POST", "/user/external-login", Map.of("name", "lars", "password", "lars-pw")));
        // The admin cannot change a directory account's email (403) or regenerate its password
        // (500), but can deactivate it.
        assertEquals(403, status("PUT", "/user/" + id, Map.of("email", "other@example.com")));
        assertEquals(500, status("PUT", "/user/regenerate-password/" + id, null));
        assertEquals(200, status("PUT", "/user/" + id, Map.of("deactivated", "true")));
        Thread.sleep(1200); // logins search the users: an update shows after Elasticsearch's refresh (1 s)
        // Once deactivated, the directory account can no longer log in, although its directory
        // password is still correct.
        assertEquals(401, server.login("lars", "lars-pw"));
    }

    @Test
    public void directoryDownAnswers503() throws Exception {
        // With the directory down, directory logins and external lookups answer 503 while the
        // internal admin still logs in. finally restarts listening so other tests find the
        // directory.
        directory.shutDown(true);
        try {
            assertEquals(503, server.login("lena", "lena-pw"));
            assertEquals(200, server.login("admin", "admin"));
            assertEquals(503, status("GET", "/user/lookup?external=true&token=len", null));
        } finally {
            directory.startListening();
        }
    }
}
