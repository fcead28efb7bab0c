/*
 * Renders one aggregation node as text: an "agg:( " wrapper, an optional name group, then a group
 * for the aggregation's own name. Inside that group, each parameter is rendered by a fresh
 * StringParamNodeVisitor and followed by a space. The builder is never cleared, so repeated calls
 * on one instance concatenate their output.
 */
package driven.search.visitor.string;

import driven.search.ast.aggregation.AggregationNode;
import driven.search.ast.aggregation.ParamNode;
import driven.search.visitor.AggregationNodeVisitor;
import driven.search.visitor.VisitorContext;

public class StringAggregationNodeVisitor extends AggregationNodeVisitor {

    StringBuilder builder = new StringBuilder();

    @Override
    public void aggregationNode(AggregationNode aggregationNode, VisitorContext context) {
        builder.append("agg:( ");
        if (aggregationNode.getName() != null) {
            builder.append(aggregationNode.getName())
                    .append(":")
                    .append("( ");
        }
        builder.append(aggregationNode.getAggregation().getName())
                .append(":")
                .append("( ");

        for (ParamNode paramNode : aggregationNode.getParams()) {
            builder.append(paramNode.visit(new StringParamNodeVisitor(), context).buildString()).append(" ");
        }
        // This closes the name group opened above only when a name exists, which keeps the
        // parentheses balanced. For example, name n with aggregation a and one parameter p:x gives
        // "agg:( n:( a:( p:x ) ) )".
        if (aggregationNode.getName() != null) {
            builder.append(") ");
        }
        builder.append(") )");
    }

    public String buildString() {
        return builder.toString();
    }
}
