/*
 * Numeric literal read as a Double: getDoubleValue parses the string from getValue, and
 * getObjectValue returns that Double, so non-numeric text throws NumberFormatException.
 */
package driven.search.ast.match;

import driven.search.ast.DoubleValue;
import driven.search.visitor.VisitorContext;

public class DoubleNumberMatch
	extends ValueMatch
	implements DoubleValue
{
	public DoubleNumberMatch(String value) {
		super(value);
	}

	@Override
	public Double getDoubleValue(VisitorContext context) {
		return Double.parseDouble(getValue(context));
	}

	@Override
	public Object getObjectValue(VisitorContext context) {
		return getDoubleValue(context);
	}
}
