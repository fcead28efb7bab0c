/*
 * Query tree node that applies a Match to one Field and is dispatched to a QueryNodeVisitor
 * through fieldNode. The match can be replaced with setMatch or combined with another through
 * addOpMatch; both return the node itself so calls can be chained.
 */
package driven.search.ast.match;

import driven.search.ast.BooleanOp;
import driven.search.ast.Node;
import driven.search.ast.QueryNode;
import driven.search.visitor.QueryNodeVisitor;
import driven.search.visitor.VisitorContext;

import java.util.Objects;

public class FieldNode
	extends QueryNode
{
	Field field;
	Match match;

	public FieldNode() {
	}

	public FieldNode(Field field) {
		this.field = field;
	}

	public FieldNode(Field field, Match match) {
		this.field  = field;
		this.match  = match;
	}

	public Field getField() {
		return field;
	}

	public void setField(Field field) {
		this.field = field;
	}

	public Node setMatch(Match match) {
		this.match = match;
		return this;
	}

	public Match getMatch() {
		return match;
	}

	/**
	 * Wraps the current match and the new one in a BooleanOpMatch, passing the current one first,
	 * e.g. a node matching a becomes BooleanOpMatch(op, a, b); if no match was set, the first
	 * argument is null.
	 */
	public Node addOpMatch(BooleanOp op, Match rhs) {
		return setMatch(new BooleanOpMatch(op, getMatch(), rhs));
	}

	@Override
	public QueryNodeVisitor visit(QueryNodeVisitor visitor, VisitorContext context) {
		visitor.fieldNode(this, context);
		return visitor;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (object == null || getClass() != object.getClass()) {
			return false;
		}
		FieldNode queryNode = (FieldNode) object;
		return Objects.equals(field, queryNode.field) &&
			Objects.equals(match, queryNode.match);
	}

	@Override
	public int hashCode() {
		return Objects.hash(field, match);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("FieldNode{");
		sb.append("field=").append(field);
		sb.append(", match=").append(match);
		sb.append('}');
		return sb.toString();
	}
}
