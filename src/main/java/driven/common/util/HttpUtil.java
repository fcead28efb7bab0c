package driven.common.util;

/** HTTP status helpers for the REST client. */
public class HttpUtil {

    /** 2xx to 4xx: the server is up; on 5xx the client fails over to another host. */
    public static boolean httpCodeShowsServerIsAvailable(int code) {
        return code >= 200 && code < 500;
    }
}
