/*
 * Represents the start of a calendar unit shifted by a whole number of units from now, as epoch
 * millis computed by DateTimeUtil with the context's locale. It is built either from a
 * RelativeDateUnits constant, which supplies its own unit and offset, or from a unit and offset
 * directly. As a Period it adjusts itself to a range bound through boundedOn, and visitors reach
 * it through offsetDateTimeMatch.
 */
package driven.search.ast;

import driven.search.unit.CalendarUnits;
import driven.search.unit.RelativeDateUnits;
import driven.search.util.DateTimeUtil;
import driven.search.visitor.MatchVisitor;
import driven.search.visitor.VisitorContext;

import java.util.Objects;

/**
 * This match represents an absolute date time measured from now.
 */
public class OffsetDateTimeMatch extends Match implements Period, LongValue  {
    /**
     * Stays null when built from only a unit and offset, so getValue then never uses the now
     * token.
     */
    RelativeDateUnits relativeDateUnit;
    CalendarUnits unit;
    int offset;

    public OffsetDateTimeMatch(RelativeDateUnits relativeDateUnit) {
        // Sets unit and offset from the constant, then records the constant itself, which the
        // two-argument constructor leaves null.
        this(relativeDateUnit.units, relativeDateUnit.offset);
        this.relativeDateUnit = relativeDateUnit;
    }

    public OffsetDateTimeMatch(RelativeDateUnits relativeDateUnit, CalendarUnits unit, int offset) {
        this.unit = unit;
        this.offset = offset;
        this.relativeDateUnit = relativeDateUnit;
    }

    public OffsetDateTimeMatch(CalendarUnits unit, int offset) {
        this.unit = unit;
        this.offset = offset;
    }

    public String getValue(VisitorContext context) {
        // Only the now constant may be replaced by the context's now token; every other case
        // returns the computed millis as a decimal string.
        if (relativeDateUnit == RelativeDateUnits.now && context.getNowToken() != null) {
            return context.getNowToken();
        } else {
            return Long.toString(getLongValue(context));
        }
    }

    @Override
    public Long getLongValue(VisitorContext context) {
        return DateTimeUtil.beginningOfRelative(context.getLocale(), unit, offset);
    }

    @Override
    public Object getObjectValue(VisitorContext context) {
        return getLongValue(context);
    }

    //
    // Period support
    //
    @Override
    public Match boundedOn(Inclusion inclusion) {
        // Inclusive lower and exclusive upper bounds keep this start as it is. Exclusive lower and
        // inclusive upper bounds move one unit forward, so offset -1 becomes 0.
        switch (inclusion) {
            case LH_INCLUSIVE:
            case RH_EXCLUSIVE:
                return this;
            case LH_EXCLUSIVE:
            case RH_INCLUSIVE:
                return new OffsetDateTimeMatch(relativeDateUnit, unit, offset + 1);
        }
        throw new IllegalStateException("unknown inclusion: " + inclusion);
    }

    @Override
    public <V extends MatchVisitor> V visit(V visitor, VisitorContext context) {
        visitor.offsetDateTimeMatch(this, context);
        return visitor;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        OffsetDateTimeMatch that = (OffsetDateTimeMatch) object;
        return offset == that.offset &&
                relativeDateUnit == that.relativeDateUnit &&
                unit == that.unit;
    }

    @Override
    public int hashCode() {
        return Objects.hash(relativeDateUnit, unit, offset);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("OffsetDateTimeMatch{");
        sb.append("relativeDateUnit=").append(relativeDateUnit);
        sb.append(", unit=").append(unit);
        sb.append(", offset=").append(offset);
        sb.append('}');
        return sb.toString();
    }
}
