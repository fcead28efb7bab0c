/*
 * Holds a calendar unit and an ordinal position within it, and converts them to epoch millis with
 * DateTimeUtil.beginningOfPriorAbsolute in the context's locale. The ordinal is either given
 * directly or translated from text by the unit. The string and object values both derive from
 * getLongValue, and visitors reach it through ordinalDateTimeMatch.
 */
package driven.search.ast;

import driven.search.unit.CalendarUnits;
import driven.search.util.DateTimeUtil;
import driven.search.visitor.MatchVisitor;
import driven.search.visitor.VisitorContext;

import java.util.Objects;

public class OrdinalDateTimeMatch extends Match implements LongValue {
    CalendarUnits unit;
    int ordinal;

    public OrdinalDateTimeMatch(CalendarUnits unit, String value) {
        this.unit = unit;
        // The text is mapped once at construction. Equality and hashing compare only the unit and
        // the resulting number, so two matches built from different text with the same ordinal are
        // equal.
        this.ordinal = this.unit.getOrdinal(value);
    }

    public OrdinalDateTimeMatch(CalendarUnits unit, int ordinal) {
        this.unit = unit;
        this.ordinal = ordinal;
    }

    public String getValue(VisitorContext context) {
        return Long.toString(getLongValue(context));
    }

    @Override
    public Long getLongValue(VisitorContext context) {
        return DateTimeUtil.beginningOfPriorAbsolute(context.getLocale(), this.unit, this.ordinal);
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
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        OrdinalDateTimeMatch that = (OrdinalDateTimeMatch) object;
        return ordinal == that.ordinal &&
                unit == that.unit;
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
