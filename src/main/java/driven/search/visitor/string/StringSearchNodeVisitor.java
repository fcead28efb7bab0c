/*
 * Renders a root search and its filters as "type:( ... )" groups, delegating each query to a fresh
 * StringQueryNodeVisitor. Filters are rendered by calling searchNode directly, so they share this
 * builder and appear inside the root's parentheses.
 */
package driven.search.visitor.string;

import driven.search.ast.RootSearchNode;
import driven.search.ast.SearchNode;
import driven.search.visitor.SearchNodeVisitor;
import driven.search.visitor.VisitorContext;

public class StringSearchNodeVisitor extends SearchNodeVisitor {

    StringBuilder builder = new StringBuilder();

    @Override
    public void searchNode(SearchNode node, VisitorContext context) {
        builder.append(node.getType())
                .append(":( ");
        // A null query leaves an empty group; type t gives "t:( )".
        if(node.getQueryNode() != null) {
            builder.append(node.getQueryNode().visit(new StringQueryNodeVisitor(), context).buildString()).append(" ");
        }
        builder.append(")");
    }

    @Override
    public void rootSearchNode(RootSearchNode node, VisitorContext context) {
        builder.append(node.getType())
                .append(":( ");
        for(var searchNode: node.getSearchFilters()) {
            searchNode(searchNode, context);
        }
        if(node.getQueryNode() != null) {
            // A space is added only when filters come before the query, because each filter ends
            // with ")" and no space. Consecutive filters are therefore written back to back.
            if(!node.getSearchFilters().isEmpty()) {
                builder.append(" ");
            }
            builder.append(node.getQueryNode().visit(new StringQueryNodeVisitor(), context).buildString()).append(" ");
        }
        builder.append(")");
    }

    public String buildString() {
        try {
            return builder.toString();
        } finally {
            builder.setLength(0);
        }
    }
}
