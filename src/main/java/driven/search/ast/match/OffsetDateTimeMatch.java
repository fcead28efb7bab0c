/*
 * Represents an instant at the start of a calendar unit that is shifted by a signed offset from
 * the present. getLongValue computes it through DateTimeUtil.beginningOfRelative using the context
 * locale, and getValue and getObjectValue are built on that result. As a Period, boundedOn lets a
 * range move this bound forward by one unit. Visitors reach it through offsetDateTimeMatch.
 */
package driven.search.ast.match;

import driven.search.ast.Inclusion;
import driven.search.ast.LongValue;
import driven.search.ast.Period;
import driven.search.unit.CalendarUnits;
import driven.search.unit.RelativeDateUnits;
import driven.search.util.DateTimeUtil;
import driven.search.visitor.MatchVisitor;
import driven.search.visitor.VisitorContext;

import java.util.Objects;

public class OffsetDateTimeMatch extends Match implements Period, LongValue {

    /**
     * Null when the (unit, offset) constructor is used. It only affects now-token substitution in
     * getValue, equality and hashing.
     */
    RelativeDateUnits relativeDateUnit;
    CalendarUnits unit;
    int offset;

    /**
     * Takes the unit and offset from the preset carried by the constant, then records the constant
     * so getValue can tell that it came from now.
     */
    public OffsetDateTimeMatch(RelativeDateUnits relativeDateUnit) {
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

    /**
     * Substitutes the context's now token only when both conditions hold. Otherwise it returns the
     * decimal string of getLongValue, so a now match without a token still yields a computed
     * number.
     */
    public String getValue(VisitorContext context) {
        // if the unit is "now" (ie. the dateunit and not the value) and we need to substitute
        if (relativeDateUnit == RelativeDateUnits.now && context.getNowToken() != null) {
            return context.getNowToken();
        }
        return Long.toString(getLongValue(context));
    }

    @Override
    public Long getLongValue(VisitorContext context) {
        return DateTimeUtil.beginningOfRelative(context.getLocale(), unit, offset);
    }

    @Override
    public Object getObjectValue(VisitorContext context) {
        return getLongValue(context);
    }

    /**
     * A new instance is returned and this one is never changed. For example, with offset 0 and a
     * day unit, LH_EXCLUSIVE gives offset 1, so the bound becomes the start of the next day.
     * RH_INCLUSIVE gives the same shift, which lets a caller compare exclusively against the next
     * boundary.
     */
    @Override
    public Match boundedOn(Inclusion inclusion) {
        switch (inclusion) {
            case LH_INCLUSIVE:
            case RH_EXCLUSIVE:
                return this;
            case LH_EXCLUSIVE:
            case RH_INCLUSIVE:
                return new OffsetDateTimeMatch(relativeDateUnit, unit, offset + 1);
            default:
                throw new IllegalStateException("unknown inclusion: " + inclusion);
        }
    }

    @Override
    public <V extends MatchVisitor> V visit(V visitor, VisitorContext context) {
        visitor.offsetDateTimeMatch(this, context);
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
        OffsetDateTimeMatch that = (OffsetDateTimeMatch) object;
        // relativeDateUnit is part of equality, so a match built from a constant differs from one
        // with the same unit and offset built without it.
        return offset == that.offset && relativeDateUnit == that.relativeDateUnit && unit == that.unit;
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
