/*
 * Represents a byte-size literal as text plus a ByteUnits unit and converts it to a long count of
 * bytes when read. The unit can be given as an enum or by name, looked up case-insensitively in a
 * static table built from every ByteUnits constant. getValue and getObjectValue both go through
 * getLongValue, so the string form is the converted count, not the original text.
 */
package driven.search.ast.match;

import driven.search.ast.LongValue;
import driven.search.unit.ByteUnits;
import driven.search.visitor.MatchVisitor;
import driven.search.visitor.VisitorContext;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class BytesMatch
	extends ValueMatch
	implements LongValue
{
	/**
	 * CASE_INSENSITIVE_ORDER lets any letter case of a constant's name find it; an unknown name
	 * makes get return null, which is then stored as the unit.
	 */
	static Map<String, ByteUnits> units = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	static {
		for (ByteUnits unit : ByteUnits.values()) {
			units.put(unit.name(), unit);
		}
	}
	protected ByteUnits unit = ByteUnits.bytes;

	public BytesMatch(String value) {
		super(value);
	}

	public BytesMatch(String value, String unit) {
		super(value);
		if (unit != null && unit.length() != 0) {
			this.unit = units.get(unit);
		}
	}

	public BytesMatch(String value, ByteUnits unit) {
		super(value);
		this.unit = unit;
	}

	public void setUnit(ByteUnits unit) {
		this.unit = unit;
	}

	public ByteUnits getUnit() {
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
		// Plain bytes are parsed as an integer, so a fraction such as 1.5 throws
		// NumberFormatException here; other units multiply by getBase and floor, e.g. 1.5 with a
		// base of 1024 gives 1536.
		if (unit == ByteUnits.bytes) {
			return Long.parseLong(value);
		}
		double result = Double.parseDouble(value);
		result        = StrictMath.floor(result * unit.getBase());
		return (long) result;
	}

	@Override
	public Object getObjectValue(VisitorContext context) {
		return getLongValue(context);
	}

	@Override
	public <V extends MatchVisitor> V visit(V visitor, VisitorContext context) {
		visitor.bytesMatch(this, context);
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
		BytesMatch that = (BytesMatch) object;
		return unit == that.unit;
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), unit);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("BytesMatch{");
		sb.append("value=").append(value);
		sb.append(",unit=").append(unit);
		sb.append('}');
		return sb.toString();
	}
}
