package driven.search.visitor.interval;

import driven.search.ast.DateTimeRange;
import driven.search.ast.Inclusion;
import driven.search.ast.LongValue;
import driven.search.ast.match.AbsoluteDateTimeRangeMatch;
import driven.search.ast.match.AliasedTermMatch;
import driven.search.ast.match.BooleanOpMatch;
import driven.search.ast.match.BytesMatch;
import driven.search.ast.match.DurationMatch;
import driven.search.ast.match.IDMatch;
import driven.search.ast.match.LongValueMatch;
import driven.search.ast.match.Match;
import driven.search.ast.match.OffsetDateTimeMatch;
import driven.search.ast.match.OrdinalDateTimeMatch;
import driven.search.ast.match.RangeMatch;
import driven.search.ast.match.RegExMatch;
import driven.search.ast.match.StringLiteralMatch;
import driven.search.ast.match.UnaryOpMatch;
import driven.search.ast.match.ValueMatch;
import driven.search.visitor.MatchVisitor;
import driven.search.visitor.VisitorContext;

import org.joda.time.DateTimeZone;
import org.joda.time.Interval;

/**
 * Extracts at most one UTC time interval, in epoch milliseconds, from a match. A range match
 * builds it from two date endpoints, and an absolute date-time comparison builds it from one
 * bound, running from epoch zero or up to Long.MAX_VALUE. The other match kinds, including boolean
 * operators, are overridden to do nothing, so the walk never recurses. nestedTermMatch is not
 * overridden, so it still throws through the base class. Callers read getInterval after visiting,
 * and null means no interval was found.
 */
public class IntervalMatchVisitor extends MatchVisitor {

    /**
     * Null until a range or comparison yields bounds and never reset, so a reused instance keeps
     * its earlier result.
     */
    Interval interval;

    public Interval getInterval() {
        return interval;
    }

    @Override
    public void rangeMatch(RangeMatch match, VisitorContext context) {
        // Each side gives -1 when it is not a DateTimeRange, so -1 marks a side with no date.
        long start = addRange(context, match.getLhsInclusion(), match.getLhs());
        long stop = addRange(context, match.getRhsInclusion(), match.getRhs());
        // Example: start 1000 and stop 5000 give Interval(1000, 5000) in UTC; Joda throws
        // IllegalArgumentException if stop is before start.
        if (start != -1L && stop != -1) {
            interval = new Interval(start, stop, DateTimeZone.UTC);
        }
        // Reached only when one side is a date and the other is not, for example a date on the
        // left and a plain number on the right. When neither side is a date, the method returns
        // with no interval and no error.
        if ((start == -1L && stop != -1) || (start != -1 && stop == -1L)) {
            throw new IllegalStateException("one side of range match is not a DateTimeRange");
        }
    }

    /**
     * Returns the endpoint as epoch milliseconds, or -1 for a match that is not a date. A date
     * range that is not also a LongValue is rejected through throwUnsupported, and the inclusion
     * argument plays no part in the result.
     */
    public long addRange(VisitorContext context, Inclusion inclusion, Match match) {
        if (!(match instanceof DateTimeRange)) {
            return -1L;
        }

        if (!(match instanceof LongValue)) {
            throwUnsupported(match);
        }

        return ((LongValue) match).getLongValue(context);
    }

    @Override
    public void absoluteDateTimeRangeMatch(AbsoluteDateTimeRangeMatch match, VisitorContext context) {
        Match nested = match.getMatch();
        if (!(nested instanceof DateTimeRange)) {
            return;
        }

        if (!(nested instanceof LongValue)) {
            throwUnsupported(nested);
        }

        // Resolved for every operator, although only the comparison cases below use it.
        Long value = ((LongValue) nested).getLongValue(context);

        long instant = -1L;

        switch (match.getOp()) {
        case EQUAL:
        case NONE:
            // EQUAL or no operator treats the match as a two-sided range, so the instant stays -1
            // and the second switch is skipped.
            rangeMatch(match, context);
            break;
        case NOT_EQUAL:
            throwUnsupported(match);
            break;
        case LESS:
        case LESS_EQUAL:
            // Strict and non-strict comparisons take the same instant, so inclusion does not
            // change the interval; the same holds for GREATER and GREATER_EQUAL.
            instant = value;
            break;
        case GREATER:
        case GREATER_EQUAL:
            instant = value;
            break;
        default:
            break;
        }

        // Skipped for EQUAL, NONE and other operators, and also for a comparison whose value is
        // exactly -1.
        if (instant == -1L) {
            return;
        }

        switch (match.getOp()) {
        case LESS:
        case LESS_EQUAL:
            // Example: "< 5000" gives Interval(0, 5000), bounded below by the epoch; a negative
            // instant would make Joda throw, since the end would precede the start.
            interval = new Interval(0L, instant, DateTimeZone.UTC);
            break;
        case GREATER:
        case GREATER_EQUAL:
            // Example: "> 5000" gives Interval(5000, Long.MAX_VALUE), with the largest long as the
            // upper end.
            interval = new Interval(instant, Long.MAX_VALUE, DateTimeZone.UTC);
            break;
        default:
            break;
        }

    }

    /**
     * Overridden so boolean combinations are not descended into, so a date range inside an AND or
     * OR yields no interval.
     */
    @Override
    public void booleanOpMatch(BooleanOpMatch match, VisitorContext context) {
        // nothing to do
    }

    /**
     * This and the empty overrides below make these match kinds contribute nothing instead of
     * throwing as in the base class.
     */
    @Override
    public void aliasedTermMatch(AliasedTermMatch match, VisitorContext context) {
        // nothing to do
    }

    @Override
    public void valueMatch(ValueMatch match, VisitorContext context) {
        // nothing to do
    }

    @Override
    public void longValueMatch(LongValueMatch match, VisitorContext context) {
        // nothing to do
    }

    @Override
    public void stringLiteralMatch(StringLiteralMatch match, VisitorContext context) {
        // nothing to do
    }

    @Override
    public void regexMatch(RegExMatch match, VisitorContext context) {
        // nothing to do
    }

    @Override
    public void bytesMatch(BytesMatch match, VisitorContext context) {
        // nothing to do
    }

    @Override
    public void unaryOpMatch(UnaryOpMatch match, VisitorContext context) {
        // nothing to do
    }

    @Override
    public void durationMatch(DurationMatch match, VisitorContext context) {
        // nothing to do
    }
    
    @Override
    public void ordinalDateTimeMatch(OrdinalDateTimeMatch match, VisitorContext context) {
        // nothing to do
    }

    @Override
    public void offsetDateTimeMatch(OffsetDateTimeMatch match, VisitorContext context) {
        // nothing to do
    }

    @Override
    public void idMatch(IDMatch match, VisitorContext context) {
        // nothing to do
    }

}
