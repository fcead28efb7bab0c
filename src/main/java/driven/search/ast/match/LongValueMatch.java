/*
 * Keeps a whole number as its decimal string in ValueMatch and parses it back whenever its Long or
 * object value is read. For example, 1500 is held as "1500" and read as 1500L.
 */
package driven.search.ast.match;

import driven.search.ast.LongValue;
import driven.search.visitor.MatchVisitor;
import driven.search.visitor.VisitorContext;

/**
 * A whole number, e.g. epoch milliseconds.
 */
public class LongValueMatch
	extends ValueMatch
	implements LongValue
{
	public LongValueMatch(long value) {
		super(Long.toString(value));
	}

	@Override
	public Long getLongValue(VisitorContext context) {
		return Long.parseLong(value);
	}

	@Override
	public Object getObjectValue(VisitorContext context) {
		return getLongValue(context);
	}

	@Override
	public <V extends MatchVisitor> V visit(V visitor, VisitorContext context) {
		visitor.longValueMatch(this, context);
		return visitor;
	}
}
