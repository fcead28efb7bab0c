package driven.search.unit;

/**
 * Duration units, written after a number as in "5m"; the base is the number of milliseconds in
 * one unit.
 */
public enum DurationUnits {
    milliseconds(1L),
    ms(1L),
    seconds(1000L),
    s(1000L),
    minutes(60 * 1000L),
    m(60 * 1000L),
    hours(60 * 60 * 1000L),
    h(60 * 60 * 1000L),
    days(24 * 60 * 60 * 1000L),
    d(24 * 60 * 60 * 1000L),
    weeks(7 * 24 * 60 * 60 * 1000L),
    w(7 * 24 * 60 * 60 * 1000L);

    final long base;

    DurationUnits(long base) {
        this.base = base;
    }

    public long getBase() {
        return base;
    }
}
