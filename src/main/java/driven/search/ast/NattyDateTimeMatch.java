/*
 * Turns free-form date text into epoch milliseconds, returned as a string, using the Natty parser
 * against the visitor context's time zone. getValue parses through a lazily created parser and
 * takes the first date of the first group. If Natty inferred the time of day, that time is dropped
 * and the result is midnight UTC of the date's UTC calendar day. Text that yields no groups raises
 * a RuntimeException.
 */
package driven.search.ast;

import com.joestelmach.natty.DateGroup;
import com.joestelmach.natty.Parser;

import driven.search.ast.match.ValueMatch;
import driven.search.visitor.VisitorContext;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NattyDateTimeMatch extends ValueMatch {
    private static final Logger LOG = LoggerFactory.getLogger(NattyDateTimeMatch.class);

    /**
     * Created on first use and then reused. The time zone of the first getValue call therefore
     * fixes the parser's zone for this node, and later contexts with other zones do not replace
     * it.
     */
    Parser parser;

    public NattyDateTimeMatch(String value) {
        super(value);
    }

    private Parser getParser(TimeZone timeZone) {
        if (parser == null) {
            parser = new Parser(timeZone);
        }

        return parser;
    }

    @Override
    public String getValue(VisitorContext context) {
        List<DateGroup> groups = parse(context.getTimeZone());

        if (groups != null && !groups.isEmpty()) {
            // The day is read in UTC, not in the context's time zone.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            DateGroup dateGroup = groups.get(0);
            Date date = dateGroup.getDates().get(0);

            if (dateGroup.isTimeInferred()) {
                calendar.setTime(date);

                Calendar instant = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

                // clear zeroes every field, so set(year, month, day) yields 00:00:00.000 UTC. For
                // example, an instant of 90,000,000 ms becomes 86,400,000.
                instant.clear();
                instant.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                return Long.toString(instant.getTimeInMillis());
            } else {
                return Long.toString(date.getTime());
            }
        } else {
            // Covers both a null and an empty result from the parser.
            throw new RuntimeException("cannot parse: " + this.value);
        }
    }

    private List<DateGroup> parse(TimeZone timeZone) {
        long start = System.currentTimeMillis();
        try {
            return getParser(timeZone).parse(value);
        } finally {
            if (LOG.isDebugEnabled()) {
                LOG.debug("parse time: {}", (System.currentTimeMillis() - start));
            }
        }
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        NattyDateTimeMatch that = (NattyDateTimeMatch) object;
        // The cached parser is excluded, so nodes with the same text are equal whatever zone they
        // parsed with.
        return Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DateTimeMatch{");
        sb.append("value='").append(value).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
