/*
 * Turns one absolute date or time value and a comparison operator into a range with left and right
 * bounds and an inclusion for each. NONE and EQUAL bound both sides with the value, at offset 0 on
 * the left and +1 on the right; the less and greater operators bound one side with the value and
 * use a NowMatch for the other. Bounds are InstantDateTimeMatch objects whose offset is passed on
 * with the parser's unit, and NOT_EQUAL throws from every accessor.
 */
package driven.search.ast.match;

import driven.search.ast.DateTimeRange;
import driven.search.ast.Inclusion;
import driven.search.ast.UnaryOp;
import driven.search.parser.DateTimeFormats;
import driven.search.visitor.MatchVisitor;
import driven.search.visitor.VisitorContext;

public class AbsoluteDateTimeRangeMatch
	extends RangeMatch
	implements DateTimeRange
{
	String                    value;
	UnaryOp                   op;
	DateTimeFormats.DateTimeParser parser;

	public AbsoluteDateTimeRangeMatch(UnaryOp op, String value, DateTimeFormats.DateTimeParser parser) {
		this.value  = value;
		this.op     = op;
		this.parser = parser;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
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

	/**
	 * Picks one bound as a single match: the value for NONE and EQUAL, the right bound for the
	 * less operators and the left bound for the greater ones, e.g. LESS yields the value at offset
	 * 0, LESS_EQUAL at +1, GREATER at +1 and GREATER_EQUAL at 0.
	 */
	public Match getMatch() {
		switch (op) {
			case NONE:
			case EQUAL:
				return new InstantDateTimeMatch(value, parser, 0);
			case LESS:
			case LESS_EQUAL:
				return getRhs();
			case GREATER_EQUAL:
			case GREATER:
				return getLhs();
			case NOT_EQUAL:
				throw new UnsupportedOperationException("not implemented: "+op);
		}
		return null;
	}

	@Override
	public Match getLhs() {
		// The LongValueMatch of 0 below is returned only when op matches none of the cases.
		long result = 0L;
		switch (op) {
			case NONE:
			case EQUAL:
			case GREATER_EQUAL:
				return new InstantDateTimeMatch(value, parser, 0);
			case LESS:
			case LESS_EQUAL:
				return new NowMatch();
			case GREATER:
				return new InstantDateTimeMatch(value, parser, +1);
			case NOT_EQUAL:
				throw new UnsupportedOperationException("not implemented: "+op);
		}
		return new LongValueMatch(result);
	}

	@Override
	public Match getRhs() {
		long result = 0L;
		switch (op) {
			case NONE:
			case EQUAL:
			case LESS_EQUAL:
				return new InstantDateTimeMatch(value, parser, +1);
			case LESS:
				return new InstantDateTimeMatch(value, parser, 0);
			case GREATER_EQUAL:
			case GREATER:
				return new NowMatch();
			case NOT_EQUAL:
				throw new UnsupportedOperationException("not implemented: "+op);
		}
		return new LongValueMatch(result);
	}

	/**
	 * The right bound is exclusive when it is the value instant (offset 0 or +1) and inclusive
	 * when it is the NowMatch used by the greater operators.
	 */
	@Override
	public Inclusion getRhsInclusion() {
		switch (op) {
			case NONE:
			case EQUAL:
			case LESS:
			case LESS_EQUAL:
				return Inclusion.RH_EXCLUSIVE;
			case GREATER_EQUAL:
			case GREATER:
				return Inclusion.RH_INCLUSIVE;
			case NOT_EQUAL:
				throw new UnsupportedOperationException("not implemented: "+op);
		}
		return Inclusion.RH_INCLUSIVE;
	}

	@Override
	public <V extends MatchVisitor> V visit(V visitor, VisitorContext context) {
		visitor.absoluteDateTimeRangeMatch(this, context);
		return visitor;
	}
}
