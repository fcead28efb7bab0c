package driven.server.interceptor;

/**
 * The session a method requires: none, any logged-in user, or an admin.
 */
public enum SessionType {
    ANY,
    USER,
    ADMIN
}
