/*
 * Turns a comparison against one absolute date-time into a range with two ends and their
 * inclusions. Each end is an InstantDateTimeMatch carrying the text and parser, or a NowMatch for
 * the open side, so parsing waits until a visitor reads the value with its context. Together the
 * four range methods give [value, offset-1 instant} for NONE or EQUAL, [now, value} for LESS,
 * [now, offset-1 instant} for LESS_EQUAL, [value, now] for GREATER_EQUAL and [offset-1 instant,
 * now] for GREATER, while NOT_EQUAL throws UnsupportedOperationException.
 */
package driven.search.ast;

import driven.search.parser.DateTimeFormats;
import driven.search.visitor.MatchVisitor;
import driven.search.visitor.VisitorContext;

public class AbsoluteDateTimeRangeMatch extends RangeMatch {

    String value;
    UnaryOp op;
    /**
     * Passed to every end, so both parse value with the same pattern, and the offset-1 end is
     * computed in the parser's unit.
     */
    DateTimeFormats.DateTimeParser parser;

    public AbsoluteDateTimeRangeMatch(UnaryOp op, String value, DateTimeFormats.DateTimeParser parser) {
        this.value = value;
        this.op = op;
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
        // Every op but NOT_EQUAL gives LH_INCLUSIVE; a null op throws NullPointerException from
        // the switch.
        switch (op) {
            case NONE:
            case EQUAL:
                return Inclusion.LH_INCLUSIVE;
            case LESS:
            case LESS_EQUAL:
                return Inclusion.LH_INCLUSIVE;
            case NOT_EQUAL:
                throw new UnsupportedOperationException("not implemented: " + op);
            case GREATER_EQUAL:
            case GREATER:
                return Inclusion.LH_INCLUSIVE;
            default:
                return Inclusion.LH_INCLUSIVE;
        }
    }

    /**
     * Returns the single end built from value: the offset-0 instant for NONE or EQUAL, the right
     * end for the LESS ops and the left end for the GREATER ops; null only for an op none of these
     * cases lists.
     */
    public Match getMatch() {
        switch (op) {
            case NONE:
            case EQUAL:
                return new InstantDateTimeMatch(value, parser, 0);
            case LESS:
            case LESS_EQUAL:
                return getRhs();
            case NOT_EQUAL:
                throw new UnsupportedOperationException("not implemented: " + op);
            case GREATER_EQUAL:
            case GREATER:
                return getLhs();
        }
        return null;
    }

    @Override
    public Match getLhs() {
        long result = 0L;
        switch (op) {
            case NONE:
            case EQUAL:
                return new InstantDateTimeMatch(value, parser, 0);
            case LESS:
            case LESS_EQUAL:
                return new NowMatch();
            case NOT_EQUAL:
                throw new UnsupportedOperationException("not implemented: " + op);
            case GREATER_EQUAL:
                return new InstantDateTimeMatch(value, parser, 0);
            case GREATER:
                return new InstantDateTimeMatch(value, parser, 1);
        }
        // Reached only for an op not listed above; result stays 0, so that end is the literal "0".
        return new ValueMatch(Long.toString(result));
    }

    @Override
    public Match getRhs() {
        long result = 0L;
        switch (op) {
            case NONE:
            case EQUAL:
            case LESS_EQUAL:
                return new InstantDateTimeMatch(value, parser, 1);
            case LESS:
                return new InstantDateTimeMatch(value, parser, 0);
            case NOT_EQUAL:
                throw new UnsupportedOperationException("not implemented: " + op);
            case GREATER_EQUAL:
            case GREATER:
                return new NowMatch();
        }
        return new ValueMatch(Long.toString(result));
    }

    @Override
    public Inclusion getRhsInclusion() {
        switch (op) {
            case NONE:
            case EQUAL:
                return Inclusion.RH_EXCLUSIVE;
            case GREATER_EQUAL:
            case GREATER:
                return Inclusion.RH_INCLUSIVE;
            case NOT_EQUAL:
                throw new UnsupportedOperationException("not implemented: " + op);
            case LESS:
            case LESS_EQUAL:
                return Inclusion.RH_EXCLUSIVE;
            default:
                return Inclusion.RH_INCLUSIVE;
        }
    }

    /**
     * Hands itself to the visitor's matching method and returns the same visitor so calls can be
     * chained.
     */
    @Override
    public <V extends MatchVisitor> V visit(V visitor, VisitorContext context) {
        visitor.absoluteDateTimeRangeMatch(this, context);
        return visitor;
    }
}
