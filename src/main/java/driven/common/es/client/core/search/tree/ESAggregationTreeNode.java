/*
 * Pairs an AggregationNode from the search syntax tree with the Elasticsearch aggregation builder
 * made from it. ESQueryTree indexes these pairs by the node's name.
 */
package driven.common.es.client.core.search.tree;

import driven.search.ast.aggregation.AggregationNode;

import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;

/**
 * An ESAggregationTreeNode is used to build an aggregation. Nodes are collected to build an ESQueryTree.
 */
public class ESAggregationTreeNode {
    AggregationNode aggregationNode;
    AbstractAggregationBuilder aggregationBuilder;

    public ESAggregationTreeNode(AggregationNode aggregationNode, AbstractAggregationBuilder aggregationBuilder) {
        this.aggregationNode = aggregationNode;
        this.aggregationBuilder = aggregationBuilder;
    }

    /**
     * The name is read from the wrapped node on every call, so a null aggregationNode makes this
     * throw.
     */
    public String getAggregationName() {
        return aggregationNode.getName();
    }

    public AggregationNode getAggregationNode() {
        return aggregationNode;
    }

    public AbstractAggregationBuilder getAggregationBuilder() {
        return aggregationBuilder;
    }
}
