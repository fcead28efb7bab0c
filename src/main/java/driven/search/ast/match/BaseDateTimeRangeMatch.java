package driven.search.ast.match;

import driven.search.ast.DateTimeRange;
import driven.search.ast.Inclusion;
import driven.search.ast.UnaryOp;
import driven.search.unit.CalendarUnits;

/**
 * Base for date ranges built from a unit. Subclasses supply the instant and the right-hand offset.
 * NONE and EQUAL bound both ends; a comparison bounds one end at the range's start or end and
 * leaves the other open (0 or Long.MAX_VALUE).
 */
public abstract class BaseDateTimeRangeMatch
	extends RangeMatch
	implements DateTimeRange
{
	CalendarUnits unit;
	UnaryOp op;

	public CalendarUnits getUnit() {
		return unit;
	}

	public void setUnit(CalendarUnits unit) {
		this.unit = unit;
	}

	public UnaryOp getOp() {
		return op;
	}

	public void setOp(UnaryOp op) {
		this.op = op;
	}

	@Override
	public Inclusion getLhsInclusion() {
		switch (op) {
			case NONE:
			case EQUAL:
			case LESS:
			case LESS_EQUAL:
			case GREATER_EQUAL:
			case GREATER:
				return Inclusion.LH_INCLUSIVE;
			case NOT_EQUAL:
				throw new UnsupportedOperationException("not implemented: "+op);
		}
		return Inclusion.LH_INCLUSIVE;
	}

	@Override
	public Match getLhs() {
		long result = 0L;
		switch (op) {
			case NONE:
			case EQUAL:
			case GREATER_EQUAL:
				return createInstant(0);
			case GREATER:
				return createInstant(getRHSAdjust());
			case NOT_EQUAL:
				throw new UnsupportedOperationException("not implemented: "+op);
		}
		return new LongValueMatch(result);
	}

	@Override
	public Match getRhs() {
		long result = Long.MAX_VALUE;
		switch (op) {
			case NONE:
			case EQUAL:
			case LESS_EQUAL:
				return createInstant(getRHSAdjust());
			case LESS:
				return createInstant(0);
			case NOT_EQUAL:
				throw new UnsupportedOperationException("not implemented: "+op);
		}
		return new LongValueMatch(result);
	}

	/**
	 * Return the offset used to build the right-hand bound of the range.
	 * @return the RHS adjustment.
	 */
	protected abstract int getRHSAdjust();

	/**
	 * Create the instant match shifted by the given offset.
	 * @param offset the offset in units
	 * @return the instant match
	 */
	protected abstract Match createInstant(Integer offset);

	/**
	 * NONE, EQUAL and the less-than ops are exclusive on the right.
	 */
	@Override
	public Inclusion getRhsInclusion() {
		switch (op) {
			case NONE:
			case EQUAL:
			case LESS:
			case LESS_EQUAL:
				return Inclusion.RH_EXCLUSIVE;
			case NOT_EQUAL:
				throw new UnsupportedOperationException("not implemented: "+op);
		}
		return Inclusion.RH_INCLUSIVE;
	}

}
