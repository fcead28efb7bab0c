/*
 * Resolves the local machine's host name through InetAddress, with one variant that throws and one
 * that falls back to a fixed text.
 */
package driven.common.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** The name of the host this server runs on. */
public class HostUtil {
    public static final String UNKNOWN = "unknown";

    public static String getHostname() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostName();
    }

    public static String getHostNameOrUnknown() {
        try {
            return getHostname();
        } catch (UnknownHostException e) {
            // Only a failed lookup is caught here, and callers then get the literal "unknown"
            // instead of an exception.
            return UNKNOWN;
        }
    }
}
