/*
 * Holds a duration literal as text plus a DurationUnits unit, defaulting to milliseconds, and
 * converts it to a long scaled by the unit's base when read. Unit names are looked up
 * case-insensitively from a static table of every constant, and getValue and getObjectValue both
 * return the converted number rather than the original text.
 */
package driven.search.ast.match;

import driven.search.ast.LongValue;
import driven.search.unit.DurationUnits;
import driven.search.visitor.MatchVisitor;
import driven.search.visitor.VisitorContext;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class DurationMatch
	extends ValueMatch
	implements LongValue
{
	/**
	 * Case-insensitive lookup by constant name; an unknown name makes the unit null.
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

	@Override
	public Long getLongValue(VisitorContext context) {
		if (value == null) {
			return 0L;
		}
		// Unlike BytesMatch, the value is parsed as a double even for milliseconds, so a fraction
		// is accepted and the cast truncates toward zero, e.g. 2.9 gives 2 and -2.9 gives -2.
		double result = Double.parseDouble(value);
		if (unit == DurationUnits.milliseconds) {
			return (long) result;
		}
		// Other units multiply by getBase and then floor, which rounds negative results down, e.g.
		// 0.0015 with a base of 1000 gives 1.5 floored to 1, while -0.0005 gives -0.5 floored to
		// -1.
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

	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (object == null || getClass() != object.getClass()) {
			return false;
		}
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
