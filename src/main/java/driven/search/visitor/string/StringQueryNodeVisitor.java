/*
 * Renders a query tree as parenthesised boolean expressions of field:match pairs. Operands are
 * visited recursively with this visitor, and each field's match is rendered by a fresh
 * StringMatchVisitor.
 */
package driven.search.visitor.string;

import driven.search.ast.BooleanOp;
import driven.search.ast.BooleanOpNode;
import driven.search.ast.match.FieldNode;
import driven.search.visitor.QueryNodeVisitor;
import driven.search.visitor.VisitorContext;

public class StringQueryNodeVisitor extends QueryNodeVisitor {

    StringBuilder builder = new StringBuilder();

    @Override
    public void booleanOpNode(BooleanOpNode node, VisitorContext context) {
        builder.append("( ");
        node.getLhs().visit(this, context);
        builder.append(" ");
        // Field-level operators resolve through the context's field operator, not the term
        // operator used inside matches.
        BooleanOp op = context.getFieldOp().resolveDefault(node.getOp());
        if (op != BooleanOp.DEFAULT) {
            builder.append(op.name()).append(" ");
        }
        node.getRhs().visit(this, context);
        builder.append(" )");
    }

    @Override
    public void fieldNode(FieldNode node, VisitorContext context) {
        // The field is pushed before its match is rendered so field-aware match rendering can read
        // its search case.
        context.getCurrentFields().addFirst(node.getField());
        builder.append(node.getField().getSearchableName())
                .append(':')
                .append(node.getMatch().visit(new StringMatchVisitor(), context).buildString());
        // Popping the field afterwards keeps sibling fields from seeing it and restores the deque
        // for enclosing nodes.
        context.getCurrentFields().removeFirst();
    }

    public String buildString() {
        try {
            return builder.toString();
        } finally {
            builder.setLength(0);
        }
    }
}
