package driven.server.rest;

import driven.server.ServerRule;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Base64;

import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The licence check stays in force; the stand-in licence manager accepts no key. */
public class LicenseHandlerTest {

    @ClassRule
    public static ServerRule server = new ServerRule();

    static int status(String method, String path, String json) throws IOException {
        return server.request(method, path, json).getResponseCode();
    }

    @Test
    public void unlicensedServerShowsNoLicenseAndRefusesKeys() throws IOException {
        assertEquals(404, status("GET", "/license", null));
        String key = Base64.getEncoder().encodeToString("a key".getBytes("UTF-8"));
        assertEquals(400, status("POST", "/license", "{\"license\":\"" + key + "\"}"));
        assertEquals(400, status("POST", "/license", "{\"license\":\" \"}"));
        assertEquals(200, server.login("admin", "admin"));
        assertEquals(204, status("POST", "/license/delete", null));
        assertEquals(404, status("GET", "/license", null));
    }

    @Test
    public void indexPageGoesToLicensePageAndEndsTheSession() throws IOException {
        assertEquals(200, server.login("admin", "admin"));
        HttpURLConnection index = server.request("GET", "/index.html", null);
        assertEquals(302, index.getResponseCode());
        assertEquals("/license.html", java.net.URI.create(index.getHeaderField("Location")).getPath());
        // the same page under a path the container normalises is not served past the check
        assertEquals(302, status("GET", "/.//index.html", null));
        assertEquals(200, status("GET", "/license.html", null));
        // an escaped path is already normal once decoded: no redirect to itself
        assertEquals(404, status("GET", "/no%20such.html", null));
        // only an admin session may delete, and the redirect ended it
        assertEquals(401, status("POST", "/license/delete", null));
    }
}
