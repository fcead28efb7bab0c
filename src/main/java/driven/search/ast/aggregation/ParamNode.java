/*
 * Pairs a Param with the Match that supplies its value, one entry in an AggregationNode's
 * parameter list, and hands itself to a ParamNodeVisitor through visit.
 */
package driven.search.ast.aggregation;

import driven.search.ast.Node;
import driven.search.ast.match.Match;
import driven.search.visitor.ParamNodeVisitor;
import driven.search.visitor.VisitorContext;

import java.util.Objects;

public class ParamNode
	extends Node
{
	Param    param;
	Match  match;

	public ParamNode(Param param, Match match) {
		this.param = param;
		this.match = match;
	}

	public Param getParam() {
		return param;
	}

	public Match getMatch() {
		return match;
	}

	/**
	 * Calls the visitor's paramNode callback with this node and returns the same visitor, so its
	 * collected state can be read straight from the call.
	 */
	public <V extends ParamNodeVisitor> V visit(V visitor, VisitorContext context) {
		visitor.paramNode(this, context);
		return visitor;
	}

	/**
	 * Two nodes are equal when both param and match are equal, with null equal to null.
	 */
	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (object == null || getClass() != object.getClass()) {
			return false;
		}
		ParamNode paramNode = (ParamNode) object;
		return Objects.equals(param, paramNode.param) &&
			Objects.equals(match, paramNode.match);
	}

	@Override
	public int hashCode() {
		return Objects.hash(param, match);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("ParamNode{");
		sb.append("param=").append(param);
		sb.append(", match=").append(match);
		sb.append('}');
		return sb.toString();
	}
}
