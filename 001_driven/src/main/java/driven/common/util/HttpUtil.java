package driven.common.util;

/** HTTP status helpers for the REST client. */
public class HttpUtil {

    /**
     * True if the code comes from a server that is up and handled the request (2xx to 4xx); for a
     * 5xx code the client fails over to another host.
     */
    public static boolean httpCodeShowsServerIsAvailable(int code) {
        return code >= 200 && code < 500;
    }
}
