/*
 * A match tree node that joins two matches on one field by an operator, e.g. running or failed. It
 * dispatches to the visitor's booleanOpMatch method and leaves walking lhs and rhs to the visitor.
 * Equality compares the operator and both sides.
 */
package driven.search.ast.match;

import driven.search.ast.BooleanOp;
import driven.search.visitor.MatchVisitor;
import driven.search.visitor.VisitorContext;

import java.util.Objects;

/**
 * Two values of one field joined by an operator, e.g. status:(running or failed).
 */
public class BooleanOpMatch
	extends Match
{
	BooleanOp op;
	Match lhs;
	Match rhs;

	public BooleanOpMatch(BooleanOp op, Match lhs, Match rhs) {
		this.op  = op;
		this.lhs = lhs;
		this.rhs = rhs;
	}

	public BooleanOp getOp() {
		return op;
	}

	public Match getLhs() {
		return lhs;
	}

	public Match getRhs() {
		return rhs;
	}

	/**
	 * The visitor passed in is returned so calls can be chained.
	 */
	@Override
	public <V extends MatchVisitor> V visit(V visitor, VisitorContext context) {
		visitor.booleanOpMatch(this, context);
		return visitor;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (object == null || getClass() != object.getClass()) {
			return false;
		}
		BooleanOpMatch that = (BooleanOpMatch) object;
		return op == that.op && Objects.equals(lhs, that.lhs) && Objects.equals(rhs, that.rhs);
	}

	@Override
	public int hashCode() {
		return Objects.hash(op, lhs, rhs);
	}

	@Override
	public String toString() {
		return "BooleanOpMatch{op=" + op + ", lhs=" + lhs + ", rhs=" + rhs + '}';
	}
}
