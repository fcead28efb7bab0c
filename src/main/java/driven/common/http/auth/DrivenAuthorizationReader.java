/*
 * Parses the Authorization header once, in the constructor, into a username and password that the
 * getters return unchanged. A missing header, another scheme, text that is not Base64 or a value
 * without a name before a colon leaves both null.
 */
package driven.common.http.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

/** Reads the credentials of a request's "Authorization: Basic base64(name:password)" header. */
public class DrivenAuthorizationReader {
	public static final String HEADER = "Authorization";
	static final String BASIC = "Basic ";

	private final String header;
	private String username;
	private String password;

	public DrivenAuthorizationReader(HttpServletRequest request) {
		this.header = request.getHeader(HEADER);
		// The scheme is matched ignoring case, so "basic " is accepted too.
		if (header == null || !header.regionMatches(true, 0, BASIC, 0, BASIC.length()))
			return;
		try {
			String decoded = new String(Base64.getDecoder().decode(header.substring(BASIC.length()).trim()), StandardCharsets.UTF_8);
			int colon = decoded.indexOf(':');
			// A colon at index zero, an empty name, is rejected; later colons stay in the
			// password, e.g. "a:b:c" gives "a" and "b:c".
			if (colon > 0) {
				username = decoded.substring(0, colon);
				password = decoded.substring(colon + 1);
			}
		} catch (IllegalArgumentException notBase64) {
			// left invalid
		}
	}

	public boolean hasHeader() {
		return header != null;
	}

	/** True for a Basic header holding a name and a password. */
	public boolean isValid() {
		return username != null;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
