/*
 * Pairs a comparison operator with the match it applies to, as parsed from text such as >5kb, and
 * hands itself to the visitor's unaryOpMatch method. The visitor decides how the two combine.
 * Equality compares the operator and the inner match.
 */
package driven.search.ast.match;

import driven.search.ast.UnaryOp;
import driven.search.visitor.MatchVisitor;
import driven.search.visitor.VisitorContext;

import java.util.Objects;

/**
 * A value compared by an operator, e.g. ">5kb".
 */
public class UnaryOpMatch
	extends Match
{
	UnaryOp op;
	Match match;

	/**
	 * op may be UnaryOp.NONE, which stands for no written operator.
	 */
	public UnaryOpMatch(UnaryOp op, Match match) {
		this.op    = op;
		this.match = match;
	}

	public UnaryOp getOp() {
		return op;
	}

	public Match getMatch() {
		return match;
	}

	@Override
	public <V extends MatchVisitor> V visit(V visitor, VisitorContext context) {
		visitor.unaryOpMatch(this, context);
		return visitor;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (object == null || getClass() != object.getClass()) {
			return false;
		}
		UnaryOpMatch that = (UnaryOpMatch) object;
		return op == that.op && Objects.equals(match, that.match);
	}

	@Override
	public int hashCode() {
		return Objects.hash(op, match);
	}

	@Override
	public String toString() {
		return "UnaryOpMatch{op=" + op + ", match=" + match + '}';
	}
}
