/*
 * Formats an elapsed time in milliseconds as text by delegating to commons-lang
 * DurationFormatUtils.
 */
package driven.common.util;

import org.apache.commons.lang.time.DurationFormatUtils;

public class TimeUtil {

    /** As H:mm:ss.SSS, e.g. 61001 gives "0:01:01.001". */
    public static String formatDurationFromMillis(long millis) {
        return DurationFormatUtils.formatDurationHMS(millis);
    }
}
