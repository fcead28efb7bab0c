package driven.search.ast.match;

import driven.search.ast.UnaryOp;
import driven.search.unit.CalendarUnits;
import driven.search.util.DateTimeUtil;
import driven.search.visitor.VisitorContext;

import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The whole of the last named month or weekday, e.g. "last january": from its start to the start
 * of the unit after it.
 */
public class OrdinalDateTimeRangeMatch
	extends BaseDateTimeRangeMatch
{
	String value;

	public OrdinalDateTimeRangeMatch(UnaryOp op, String value, CalendarUnits unit) {
		this.op    = op;
		this.value = value;
		this.unit  = unit;
	}

	@Override
	protected int getRHSAdjust() {
		return 1;
	}

	/**
	 * The start of the named unit, moved on by offset units.
	 */
	@Override
	protected Match createInstant(final Integer offset) {
		return new OrdinalDateTimeMatch(unit, value) {
			@Override
			public Long getLongValue(VisitorContext context) {
				DateTime start = new DateTime(super.getLongValue(context), DateTimeZone.UTC);
				return DateTimeUtil.beginningOfRelative(start, context.getLocale(), unit, offset);
			}
		};
	}

	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (object == null || getClass() != object.getClass()) {
			return false;
		}
		OrdinalDateTimeRangeMatch that = (OrdinalDateTimeRangeMatch) object;
		return op == that.op && unit == that.unit && Objects.equals(value, that.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(op, unit, value);
	}

	@Override
	public String toString() {
		return "OrdinalDateTimeRangeMatch{op=" + op + ", value='" + value + "', unit=" + unit + '}';
	}
}
