/*
 * Checks where VersionUtil.getIsObsoletePluginData draws the line for obsolete data, by building
 * an app map with a plugin version and an original-source marker and wrapping it in AppMeta.
 */
package driven.management.util;

import driven.management.schema.AppSchema;
import driven.management.scope.AppMeta;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

public class VersionUtilTest {

    /**
     * Either value may be null, and each is put into the map even when it is null.
     */
    static boolean obsolete(String pluginVersion, String originalSource) {
        Map<String, Object> app = new HashMap<>();
        app.put(AppSchema.App.pluginVersion, pluginVersion);
        app.put(AppSchema.App.drivenOriginalSource, originalSource);
        return VersionUtil.getIsObsoletePluginData(new AppMeta(app));
    }

    @Test
    public void dataOfOldPluginsIsObsoleteUnlessMigrated() {
        // Data with no version and no original source counts as obsolete.
        assertTrue(obsolete(null, null));
        assertTrue(obsolete("1.0.2", null));
        assertTrue(obsolete("1.1-EAP-7", null));
        // The boundaries are EAP-8, WIP-383 and the 1.2 release candidates. Every 1.1 RC counts as
        // obsolete, while 1.2 RC and 2.x do not.
        assertFalse(obsolete("1.1-EAP-8", null));
        assertTrue(obsolete("1.1-WIP-382", null));
        assertFalse(obsolete("1.1-WIP-383", null));
        assertTrue(obsolete("1.1-RC-1", null));
        assertFalse(obsolete("1.2-RC-1", null));
        assertFalse(obsolete("2.0.1", null));
        // A non-null original source makes the data current even when no plugin version is given.
        assertFalse(obsolete(null, "driven_1"));
    }
}
