/*
 * Turns a timestamp or Date into a segment label by formatting it with the pattern of the
 * IndexSegmentUnit given to the constructor. Formatting goes through a per-thread SimpleDateFormat
 * held inside the format field, so concurrent callers never share one formatter.
 */
package driven.common.es.index;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Returns the segment (day, week, month, year) of a given timestamp
 *
 */

public class IndexSegmentResolver {

    int maxSegments;
    final int DEFAULT_MAX_SEGMENTS = 3;

    final IndexSegmentUnit unit;
    final ThreadLocalSimpleDateFormat format;

    public IndexSegmentResolver(IndexSegmentUnit unit) {
        this.unit = unit;
        this.maxSegments = DEFAULT_MAX_SEGMENTS;
        this.format = new ThreadLocalSimpleDateFormat(unit.getPattern());
    }

    /**
     * Uses the JVM's default time zone and locale, since the formatters are built from the pattern
     * alone.
     */
    public String getCurrentSegment() {
        return getSegment(System.currentTimeMillis());
    }

    public String getSegment(long timestamp) {
        Date date = new Date(timestamp);
        return getSegment(date);
    }

    public String getSegment(Date date) {
        // Formats through the calling thread's instance from the ThreadLocal, not through the
        // inherited SimpleDateFormat that the wrapper itself is.
        return format.format.get().format(date);
    }

    /**
     * Holds one SimpleDateFormat per thread in the format field; getSegment formats through the
     * calling thread's instance.
     */
    static class ThreadLocalSimpleDateFormat extends SimpleDateFormat {
        ThreadLocal<SimpleDateFormat> format;

        public ThreadLocalSimpleDateFormat(final String pattern) {
            super(pattern);
            this.format = new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue()
                {
                    // Each thread's first get builds its own formatter from the captured pattern.
                    return new SimpleDateFormat(pattern);
                }
            };
        }
    }

}
