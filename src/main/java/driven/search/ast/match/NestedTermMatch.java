/*
 * Pairs a nested string with an inner Match and dispatches only to the visitor's nestedTermMatch
 * callback, leaving any walk into the inner match to that callback.
 */
package driven.search.ast.match;

import driven.search.visitor.MatchVisitor;
import driven.search.visitor.VisitorContext;

import java.util.Objects;

public class NestedTermMatch
	extends Match
{
	String nested;
	Match match;

	public NestedTermMatch(String nested, Match match) {
		this.nested = nested;
		this.match  = match;
	}

	public String getNested() {
		return nested;
	}

	public Match getMatch() {
		return match;
	}

	@Override
	public <V extends MatchVisitor> V visit(V visitor, VisitorContext context) {
		visitor.nestedTermMatch(this, context);
		return visitor;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (object == null || getClass() != object.getClass()) {
			return false;
		}
		NestedTermMatch that = (NestedTermMatch) object;
		return Objects.equals(nested, that.nested) &&
				Objects.equals(match, that.match);
	}

	@Override
	public int hashCode() {
		return Objects.hash(nested, match);
	}

	/**
	 * The inner match is labelled value in this text, while equality and hashing use both the
	 * nested string and the match.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("NestedTermMatch{");
		sb.append("nested='").append(nested).append('\'');
		sb.append(", value=").append(match);
		sb.append('}');
		return sb.toString();
	}
}
