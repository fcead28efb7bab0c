/*
 * Assembles the full request text in order: the root search, each aggregation preceded by a space,
 * optional teams, fields and sort sections, and finally from and limit. Each part comes from its
 * own fresh visitor or from joining the request's lists with commas. The builder is never cleared,
 * so two requestNode calls on one instance concatenate.
 */
package driven.search.visitor.string;

import driven.common.util.StringUtil;
import driven.search.ast.OrderOp;
import driven.search.ast.RequestNode;
import driven.search.ast.RootSearchNode;
import driven.search.ast.aggregation.AggregationNode;
import driven.search.visitor.RequestNodeVisitor;
import driven.search.visitor.VisitorContext;

public class StringRequestNodeVisitor extends RequestNodeVisitor {

    StringBuilder builder = new StringBuilder();

    @Override
    public void requestNode(RequestNode requestNode, VisitorContext context) {
        RootSearchNode rootSearchNode = requestNode.getRootSearchNode();
        builder.append(rootSearchNode.visit(new StringSearchNodeVisitor(), context).buildString());
        for(AggregationNode aggregationNode: requestNode.getAggregations()) {
            builder.append(" ")
                    .append(aggregationNode.visit(new StringAggregationNodeVisitor(), context).buildString());
        }
        // This space is written even when there are no aggregations. Each optional section below
        // adds its own trailing space, so "from:" is always separated from what precedes it.
        builder.append(" ");
        if(!requestNode.getTeams().isEmpty()) {
            builder.append(requestNode.getTeams().visit(new StringTeamsNodeVisitor(), context).buildString()).append(" ");
        }
        if(!requestNode.getFields().isEmpty()) {
            builder.append("fields:").append(StringUtil.join(requestNode.getFields(), ",")).append(" ");
        }
        if(!requestNode.getSort().isEmpty()) {
            // Sort entries are converted through OrderOp.list before being joined with commas.
            builder.append("sort:").append(StringUtil.join(OrderOp.list(requestNode.getSort()), ",")).append(" ");
        }
        // from and limit are always written; with from 0 and limit 10 the text ends "from:0
        // limit:10".
        builder.append("from:").append(requestNode.getFrom()).append(" ");
        builder.append("limit:").append(requestNode.getLimit());
    }

    public String buildString() {
        return builder.toString();
    }
}
