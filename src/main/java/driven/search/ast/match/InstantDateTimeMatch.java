/*
 * Holds a single date or time value as text and parses it through a DateTimeFormats parser into
 * epoch milliseconds on each read. A nonzero offset is passed to DateTimeUtil.beginningOfRelative
 * along with the parser's unit and the context locale to move the instant, while zero keeps the
 * parsed instant.
 */
package driven.search.ast.match;

import driven.search.SearchException;
import driven.search.ast.DateTimeRange;
import driven.search.ast.Inclusion;
import driven.search.ast.LongValue;
import driven.search.ast.Period;
import driven.search.parser.DateTimeFormats;
import driven.search.unit.CalendarUnits;
import driven.search.util.DateTimeUtil;
import driven.search.visitor.VisitorContext;

import org.joda.time.DateTime;

public class InstantDateTimeMatch
	extends ValueMatch
	implements LongValue, DateTimeRange, Period
{
	DateTimeFormats.DateTimeParser parser;
	int offset;

	public InstantDateTimeMatch(String value, DateTimeFormats.DateTimeParser parser) {
		this(value, parser, 0);
	}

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
			// For the milliseconds unit the text is already an epoch number, read with
			// Long.parseLong instead of the parser; other units are parsed in the context's time
			// zone.
			if (parser.getUnit() == CalendarUnits.milliseconds) {
				dateTime = new DateTime(Long.parseLong(value));
			} else {
				dateTime = parser
					.getParser(context.getTimeZone())
					.parseDateTime(value)
				;
			}
			long result = dateTime.getMillis();
			if (offset != 0) {
				result = DateTimeUtil.beginningOfRelative(dateTime, context.getLocale(), parser.getUnit(), offset);
			}
			return result;

		} catch (IllegalArgumentException exception) {
			throw new SearchException(String.format("unable to parse: %s, using pattern: %s", value, parser.getPattern()), exception);
		}
	}

	@Override
	public Object getObjectValue(VisitorContext context) {
		return getLongValue(context);
	}

	/**
	 * Left-inclusive and right-exclusive bounds use the instant as is; left-exclusive and
	 * right-inclusive return a copy with the offset raised by one, e.g. 0 becomes 1.
	 */
	@Override
	public Match boundedOn(Inclusion inclusion) {
		switch (inclusion) {
			case LH_INCLUSIVE:
			case RH_EXCLUSIVE:
				return this;
			case LH_EXCLUSIVE:
			case RH_INCLUSIVE:
				return new InstantDateTimeMatch(value, parser, offset+1);
		}
		throw new IllegalStateException("unknown inclusion: "+inclusion);
	}
}
