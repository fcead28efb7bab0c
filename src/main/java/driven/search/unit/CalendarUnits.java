package driven.search.unit;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Calendar units as written in relative dates ("last 3 days", "this month"), singular or plural;
 * the singular forms stand for their plural, canonical unit.
 */
public enum CalendarUnits {
    milliseconds(null),
    millisecond(milliseconds),
    seconds(null),
    second(seconds),
    minutes(null),
    minute(minutes),
    hours(null),
    hour(hours),
    days(null),
    day(days),
    weeks(null),
    week(weeks),
    months(null),
    month(months),
    quarters(null),
    quarter(quarters),
    years(null),
    year(years);

    final CalendarUnits canonical;

    CalendarUnits(CalendarUnits canonical) {
        this.canonical = canonical;
    }

    public CalendarUnits getCanonicalUnit() {
        return canonical == null ? this : canonical;
    }

    /**
     * Full and short English names of the months or weekdays, indexed by java.util.Calendar's
     * MONTH (0 = January) and DAY_OF_WEEK (1 = Sunday); empty entries stay empty.
     */
    String[][] getNames() {
        DateFormatSymbols symbols = DateFormatSymbols.getInstance(Locale.US);
        switch (getCanonicalUnit()) {
            case months:
                return new String[][] {symbols.getMonths(), symbols.getShortMonths()};
            case days:
                return new String[][] {symbols.getWeekdays(), symbols.getShortWeekdays()};
            default:
                throw new UnsupportedOperationException("no names for unit: " + this);
        }
    }

    /**
     * The names of the months or weekdays, full names first.
     */
    public String[] getSymbols() {
        List<String> result = new ArrayList<>();
        for (String[] names : getNames()) {
            for (String name : names) {
                if (!name.isEmpty()) {
                    result.add(name);
                }
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * The ordinal of a month or weekday name, ignoring case: "january" or "jan" gives 0, "sunday"
     * gives 1 and "monday" 2.
     */
    public int getOrdinal(String value) {
        for (String[] names : getNames()) {
            for (int i = 0; i < names.length; i++) {
                if (!names[i].isEmpty() && names[i].equalsIgnoreCase(value.trim())) {
                    return i;
                }
            }
        }
        throw new IllegalArgumentException("not a name of " + this + ": " + value);
    }
}
