/*
 * Holds one literal query value and returns it unchanged whatever the visitor context is; visitors
 * reach it through visit, which calls their valueMatch hook and hands the same visitor back.
 */
package driven.search.ast.match;

import driven.search.ast.ObjectValue;
import driven.search.visitor.MatchVisitor;
import driven.search.visitor.VisitorContext;

import java.util.Objects;

/**
 * A single value as written in the query.
 */
public class ValueMatch
	extends Match
	implements ObjectValue
{
	protected String value;

	public ValueMatch(String value) {
		this.value = value;
	}

	public String getValue(VisitorContext context) {
		return value;
	}

	@Override
	public Object getObjectValue(VisitorContext context) {
		return getValue(context);
	}

	@Override
	public <V extends MatchVisitor> V visit(V visitor, VisitorContext context) {
		visitor.valueMatch(this, context);
		return visitor;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		// Exact class comparison means a subclass instance never equals a plain ValueMatch with
		// the same text, and a null value equals only another null value.
		if (object == null || getClass() != object.getClass()) {
			return false;
		}
		return Objects.equals(value, ((ValueMatch) object).value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(value);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{value='" + value + "'}";
	}
}
