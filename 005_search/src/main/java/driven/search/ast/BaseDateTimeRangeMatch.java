/*
 * Builds the two bounds of a range match from a subclass-supplied instant factory, chosen by the
 * unary op set through setOp. With NONE or EQUAL, the range runs from createInstant(0), which is
 * included, to createInstant(getRHSAdjust()), which is excluded. NOT_EQUAL makes every bound and
 * inclusion getter throw.
 */
package driven.search.ast;

import driven.search.unit.CalendarUnits;

public abstract class BaseDateTimeRangeMatch extends RangeMatch {

    CalendarUnits unit;
    /**
     * Must be set before any bound or inclusion getter runs, because a null op makes their switch
     * throw NullPointerException.
     */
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
                return Inclusion.LH_INCLUSIVE;
            case NOT_EQUAL:
                throw new UnsupportedOperationException("not implemented: " + op);
            default:
                return Inclusion.LH_INCLUSIVE;
        }
    }

    @Override
    public Match getLhs() {
        long result = 0L;
        switch (op) {
            case NONE:
            case EQUAL:
                return createInstant(0);
            case NOT_EQUAL:
                throw new UnsupportedOperationException("not implemented: " + op);
        }
        // Reached only for ops other than NONE, EQUAL and NOT_EQUAL, and yields a literal value
        // match of zero.
        return new ValueMatch(Long.toString(result));
    }

    @Override
    public Match getRhs() {
        long result = 0L;
        switch (op) {
            case NONE:
            case EQUAL:
                return createInstant(getRHSAdjust());
            case NOT_EQUAL:
                throw new UnsupportedOperationException("not implemented: " + op);
        }
        return new ValueMatch(Long.toString(result));
    }

    @Override
    public Inclusion getRhsInclusion() {
        switch (op) {
            case NONE:
            case EQUAL:
                // NONE and EQUAL both exclude the upper bound.
                return Inclusion.RH_EXCLUSIVE;
            case NOT_EQUAL:
                throw new UnsupportedOperationException("not implemented: " + op);
            default:
                // Ops other than the three named ones get an inclusive upper bound.
                return Inclusion.RH_INCLUSIVE;
        }
    }

    /**
     * Offset given to createInstant for the upper bound; for example, an adjust of 1 makes the
     * range cover offset 0 up to, but not including, 1.
     */
    protected abstract int getRHSAdjust();

    protected abstract Match createInstant(Integer offset);
}
