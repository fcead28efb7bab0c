package driven.common.es.index;

/**
 * Defines the unit of time for the segment pattern
 *
 */

public enum IndexSegmentUnit {

    /**
     * Lower-case DDD is the day of the year, from 001 to 366.
     */
    DAY         ("yyyy_'D'_DDD"),   // year, day number                    -> 2015_D_237
    /**
     * Upper-case YYYY is the week-based year, so the last days of December can fall into week 01
     * of the next year.
     */
    WEEK        ("YYYY_'W'_ww"),    // year of computed week, week number  -> 2015_W_25
    MONTH       ("yyyy_'M'_MM"),    // year, month number                  -> 2015_M_11
    YEAR        ("yyyy");           // year                                -> 2015

    private String pattern;

    IndexSegmentUnit(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }

}
