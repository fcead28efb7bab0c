/*
 * Base visitor for query nodes: a boolean-operator node is walked left operand then right with the
 * same context, and a field node is ignored.
 */
package driven.search.visitor;

import driven.search.ast.BooleanOpNode;
import driven.search.ast.match.FieldNode;

public class QueryNodeVisitor {

    public void booleanOpNode(BooleanOpNode node, VisitorContext context) {
        node.getLhs().visit(this, context);
        node.getRhs().visit(this, context);
    }

    public void fieldNode(FieldNode node, VisitorContext context) {
        // nothing to do
    }

}
