/*
 * Holds one parsed aggregation: an output name, the aggregation function and its parameter nodes,
 * and passes itself to an AggregationNodeVisitor through visit. Equality, hashing and toString all
 * use the same three fields, so two nodes built from equal inputs compare equal.
 */
package driven.search.ast.aggregation;

import driven.search.AggregationFunction;
import driven.search.ast.Node;
import driven.search.visitor.AggregationNodeVisitor;
import driven.search.visitor.VisitorContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AggregationNode
	extends Node
{
	/**
	 * A null name given to the constructor leaves this default in place.
	 */
	public static final String DEFAULT_AGGREGATION_NAME = "result";

	String	               name        = DEFAULT_AGGREGATION_NAME;
	AggregationFunction    aggregation = null;
	List<ParamNode>        params      = new ArrayList<>();

	/**
	 * The params are added to the node's own list, so later adds or removes on the caller's list
	 * do not reach this node; a null list leaves it empty.
	 */
	public AggregationNode(String name, AggregationFunction aggregation, List<ParamNode> params) {
		if (name != null) {
			this.name = name;
		}
		this.aggregation = aggregation;
		if (params != null) {
			this.params.addAll(params);
		}
	}

	public String getName() {
		return name;
	}

	public AggregationFunction getAggregation() {
		return aggregation;
	}

	/**
	 * Returns the internal list itself, so a caller that adds to it changes this node's contents,
	 * equality and hash.
	 */
	public List<ParamNode> getParams() {
		return params;
	}

	public <V extends AggregationNodeVisitor> V visit(V visitor, VisitorContext context) {
		visitor.aggregationNode(this, context);
		return visitor;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (object == null || getClass() != object.getClass()) {
			return false;
		}
		AggregationNode that = (AggregationNode) object;
		return Objects.equals(name, that.name) &&
			Objects.equals(aggregation, that.aggregation) &&
			Objects.equals(params, that.params);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, aggregation, params);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("AggregationNode{");
		sb.append("name='").append(name).append('\'');
		sb.append(", aggregation='").append(aggregation).append('\'');
		sb.append(", params=").append(params);
		sb.append('}');
		return sb.toString();
	}
}
