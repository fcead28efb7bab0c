package driven.search.unit;

/**
 * Named points in time, each the start of a calendar unit offset from the current one: "now" is
 * the current millisecond, "today" the start of this day, "yesterday" the start of the day before.
 */
public enum RelativeDateUnits {
    now(CalendarUnits.milliseconds, 0),
    today(CalendarUnits.days, 0),
    yesterday(CalendarUnits.days, -1);

    public final CalendarUnits units;
    public final int offset;

    RelativeDateUnits(CalendarUnits units, int offset) {
        this.units = units;
        this.offset = offset;
    }
}
