/*
 * Base visitor whose single callback for an aggregation node takes the shared context and does
 * nothing.
 */
package driven.search.visitor;

import driven.search.ast.aggregation.AggregationNode;

public class AggregationNodeVisitor {

    public void aggregationNode(AggregationNode aggregationNode, VisitorContext context) {
        // nothing to do
    }
    
}
