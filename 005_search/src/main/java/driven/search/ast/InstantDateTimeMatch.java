/*
 * Parses one date-time text into epoch milliseconds when read, using the visitor context's time
 * zone and locale; a nonzero offset instead returns DateTimeUtil.beginningOfRelative for the
 * parser's unit.
 */
package driven.search.ast;

import driven.search.SearchException;
import driven.search.parser.DateTimeFormats;
import driven.search.unit.CalendarUnits;
import driven.search.util.DateTimeUtil;
import driven.search.visitor.VisitorContext;

import org.joda.time.DateTime;

public class InstantDateTimeMatch extends ValueMatch implements LongValue {

    DateTimeFormats.DateTimeParser parser;
    int offset;

    public InstantDateTimeMatch(String value, DateTimeFormats.DateTimeParser parser, int offset) {
        super(value);
        this.parser = parser;
        this.offset = offset;
    }

    @Override
    public String getValue(VisitorContext context) {
        return Long.toString(getLongValue(context));
    }

    @Override
    public Long getLongValue(VisitorContext context) {
        try {
            DateTime dateTime;
            // In milliseconds the text is itself an epoch count, so no pattern or time zone is
            // used.
            if (parser.getUnit() == CalendarUnits.milliseconds) {
                dateTime = new DateTime(Long.parseLong(value));
            } else {
                dateTime = parser.getParser(context.getTimeZone()).parseDateTime(value);
            }
            long result = dateTime.getMillis();

            if (offset != 0) {
                result = DateTimeUtil.beginningOfRelative(dateTime, context.getLocale(), parser.getUnit(),
                    offset);
            }
            return result;
        } catch (IllegalArgumentException exception) {
            throw new SearchException(
                String.format("unable to parse: %s, using pattern: %s", value, parser.getPattern()),
                exception);
        }
    }

    @Override
    public Object getObjectValue(VisitorContext context) {
        return getLongValue(context);
    }
}
