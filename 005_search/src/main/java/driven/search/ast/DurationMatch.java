/*
 * Holds a duration as text plus a unit, defaulting to milliseconds, and turns it into a long
 * scaled by the unit's base on read, leaving milliseconds unscaled; getValue and getObjectValue
 * both return that converted count.
 */
package driven.search.ast;

import driven.search.unit.DurationUnits;
import driven.search.visitor.MatchVisitor;
import driven.search.visitor.VisitorContext;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class DurationMatch extends ValueMatch implements LongValue {

    /**
     * Keyed by constant name but case-insensitive, e.g. "Milliseconds" finds milliseconds.
     */
    static Map<String, DurationUnits> units = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    static {
        for (DurationUnits unit : DurationUnits.values()) {
            units.put(unit.name(), unit);
        }
    }

    protected DurationUnits unit = DurationUnits.milliseconds;

    public DurationMatch(String value) {
        super(value);
    }

    /**
     * Null or empty unit text keeps milliseconds; an unrecognised name stores null.
     */
    public DurationMatch(String value, String unit) {
        super(value);
        if (unit != null && unit.length() != 0) {
            this.unit = units.get(unit);
        }
    }

    public DurationMatch(String value, DurationUnits unit) {
        super(value);
        this.unit = unit;
    }

    public void setUnit(DurationUnits unit) {
        this.unit = unit;
    }

    public DurationUnits getUnit() {
        return unit;
    }

    @Override
    public String getValue(VisitorContext context) {
        return Long.toString(getLongValue(context));
    }

    /**
     * Always parses a double, so fractions are accepted in any unit. Milliseconds are truncated
     * toward zero by the cast ("-1.5" gives -1), while other units are floored after scaling: with
     * a base of 1000, "-1.5" gives -1500 and "0.0015" gives 1. Results beyond the long range
     * saturate in the cast.
     */
    @Override
    public Long getLongValue(VisitorContext context) {
        if (value == null) {
            return 0L;
        }
        double result = Double.parseDouble(value);
        if (unit == DurationUnits.milliseconds) {
            return (long) result;
        }
        result = StrictMath.floor(result * unit.getBase());
        return (long) result;
    }

    @Override
    public Object getObjectValue(VisitorContext context) {
        return getLongValue(context);
    }

    @Override
    public <V extends MatchVisitor> V visit(V visitor, VisitorContext context) {
        visitor.durationMatch(this, context);
        return visitor;
    }

    /**
     * Also compares unit, so equal text in different units is not equal.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        if (!super.equals(object)) return false;
        DurationMatch that = (DurationMatch) object;
        return unit == that.unit;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), unit);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DurationMatch{");
        sb.append("value=").append(value);
        sb.append(",unit=").append(unit);
        sb.append('}');
        return sb.toString();
    }
}
