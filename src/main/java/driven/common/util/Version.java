/*
 * Loads the release version once from a classpath properties file, caches it in a static field and
 * derives the major version from that cached text.
 */
package driven.common.util;

import java.io.InputStream;
import java.util.Properties;

/** The release version from /driven/version.properties, or "__MISSING__"/"__UNDEFINED__". */
public class Version {

    private static final String RESOURCE = "/driven/version.properties";
    private static String version;

    public static synchronized String getVersion() {
        // The synchronized method and this null check make the load happen at most once; the
        // fallback texts are non-null, so a failed load is cached too.
        if (version == null) {
            try (InputStream stream = Version.class.getResourceAsStream(RESOURCE)) {
                if (stream == null) {
                    version = "__MISSING__";
                } else {
                    Properties properties = new Properties();
                    properties.load(stream);
                    version = properties.getProperty("driven.version", "__UNDEFINED__").trim();
                }
            } catch (Exception exception) {
                version = "__MISSING__";
            }
        }
        return version;
    }

    /** "1.2" for "1.2.3". */
    public static String getMajorVersion() {
        String[] parts = getVersion().split("\\.");
        // With fewer than two dot-separated parts, e.g. "__MISSING__" or "2", the whole version is
        // returned unchanged.
        return parts.length < 2 ? getVersion() : parts[0] + "." + parts[1];
    }
}
