/*
 * Represents an absolute position within a calendar unit, held as an ordinal. getLongValue
 * resolves it through DateTimeUtil.beginningOfPriorAbsolute with the context locale. It is not a
 * Period, so a range uses it as given and does not shift it. Visitors reach it through
 * ordinalDateTimeMatch.
 */
package driven.search.ast.match;

import driven.search.ast.LongValue;
import driven.search.unit.CalendarUnits;
import driven.search.util.DateTimeUtil;
import driven.search.visitor.MatchVisitor;
import driven.search.visitor.VisitorContext;

import java.util.Objects;

public class OrdinalDateTimeMatch extends Match implements LongValue {

    CalendarUnits unit;
    int ordinal;

    /**
     * The unit's getOrdinal turns the text into the ordinal, so CalendarUnits decides which
     * spellings are accepted.
     */
    public OrdinalDateTimeMatch(CalendarUnits unit, String value) {
        this.unit = unit;
        this.ordinal = this.unit.getOrdinal(value);
    }

    public OrdinalDateTimeMatch(CalendarUnits unit, int ordinal) {
        this.unit = unit;
        this.ordinal = ordinal;
    }

    /**
     * Always returns the computed number; unlike OffsetDateTimeMatch it never substitutes a now
     * token.
     */
    public String getValue(VisitorContext context) {
        return Long.toString(getLongValue(context));
    }

    @Override
    public Long getLongValue(VisitorContext context) {
        return DateTimeUtil.beginningOfPriorAbsolute(context.getLocale(), unit, ordinal);
    }

    @Override
    public Object getObjectValue(VisitorContext context) {
        return getLongValue(context);
    }

    @Override
    public <V extends MatchVisitor> V visit(V visitor, VisitorContext context) {
        visitor.ordinalDateTimeMatch(this, context);
        return visitor;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        OrdinalDateTimeMatch that = (OrdinalDateTimeMatch) object;
        // Equality uses only the unit and the ordinal, so matches built from text and from an int
        // with the same ordinal are equal.
        return ordinal == that.ordinal && unit == that.unit;
    }

    @Override
    public int hashCode() {
        return Objects.hash(unit, ordinal);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("OrdinalDateTimeMatch{");
        sb.append("unit=").append(unit);
        sb.append(", ordinal=").append(ordinal);
        sb.append('}');
        return sb.toString();
    }
}
