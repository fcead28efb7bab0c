package driven.search.parser;

import driven.search.unit.CalendarUnits;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The date-time formats a search accepts, as Joda patterns, each with the calendar unit a date in
 * it stands for (a day for "yyyy-MM-dd"). The parser tries them in this order, so a format comes
 * before any format that matches a beginning of it. Thirteen digits are epoch milliseconds.
 */
public class DateTimeFormats {

    public enum CharType {
        text,
        digit,
        time_digits,
        literal
    }

    /**
     * One pattern letter run, e.g. "yyyy". A length above 0 is exact; -1 means one or more; -n
     * (n > 1) means one to n.
     */
    public static class Symbol {
        final String symbolFormat;
        final CharType charType;
        public final int length;
        public final String[] literals;

        Symbol(String symbolFormat, CharType charType, int length, String... literals) {
            this.symbolFormat = symbolFormat;
            this.charType = charType;
            this.length = length;
            this.literals = literals;
        }

        public String getSymbolFormat() {
            return symbolFormat;
        }

        public CharType getCharType() {
            return charType;
        }
    }

    public static class DateTimeParser {
        final String pattern;
        final CalendarUnits unit;

        DateTimeParser(String pattern, CalendarUnits unit) {
            this.pattern = pattern;
            this.unit = unit;
        }

        public String getPattern() {
            return pattern;
        }

        public CalendarUnits getUnit() {
            return unit;
        }

        /**
         * Reads dates without an offset in the given zone.
         */
        public DateTimeFormatter getParser(TimeZone timeZone) {
            return DateTimeFormat.forPattern(pattern).withZone(DateTimeZone.forTimeZone(timeZone));
        }
    }

    static final Map<String, DateTimeParser> PATTERNS = new LinkedHashMap<>();

    static {
        add("SSSSSSSSSSSSS", CalendarUnits.milliseconds);
        add("yyyy-MM-dd'T'HH:mm:ssZZ", CalendarUnits.seconds);
        add("yyyy-MM-dd'T'HH:mm:ss", CalendarUnits.seconds);
        add("yyyy-MM-dd HH:mm:ss", CalendarUnits.seconds);
        add("yyyy-MM-dd'T'HH:mm", CalendarUnits.minutes);
        add("yyyy-MM-dd HH:mm", CalendarUnits.minutes);
        add("yyyy-MM-dd", CalendarUnits.days);
        add("yyyy-MM", CalendarUnits.months);
        add("MM/dd/yyyy", CalendarUnits.days);
        add("yyyy", CalendarUnits.years);
    }

    static void add(String pattern, CalendarUnits unit) {
        PATTERNS.put(pattern, new DateTimeParser(pattern, unit));
    }

    public static Map<String, DateTimeParser> getPatternMap() {
        return Collections.unmodifiableMap(PATTERNS);
    }

    /**
     * Splits a Joda pattern into Symbols for its letter runs and Strings for the text between
     * them; quoted text ('T') is taken as is.
     */
    public static List<Object> parsePattern(String pattern) {
        List<Object> result = new ArrayList<>();
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            int end = i + 1;
            if (c == '\'') {
                end = pattern.indexOf('\'', end);
                result.add(pattern.substring(i + 1, end++));
            } else if (Character.isLetter(c)) {
                while (end < pattern.length() && pattern.charAt(end) == c) {
                    end++;
                }
                result.add(symbol(pattern.substring(i, end)));
            } else {
                while (end < pattern.length() && !Character.isLetter(pattern.charAt(end)) && pattern.charAt(end) != '\'') {
                    end++;
                }
                result.add(pattern.substring(i, end));
            }
            i = end;
        }
        return result;
    }

    static Symbol symbol(String format) {
        switch (format.charAt(0)) {
            case 'y':
            case 'M':
            case 'd':
            case 'H':
            case 'm':
            case 's':
            case 'S':
                return new Symbol(format, CharType.digit, format.length());
            case 'Z':
                // "+0100" or, for ZZ, "+01:00"
                return new Symbol(format, CharType.time_digits, format.length() == 1 ? 5 : 6);
            default:
                throw new IllegalArgumentException("unsupported pattern symbol: " + format);
        }
    }
}
