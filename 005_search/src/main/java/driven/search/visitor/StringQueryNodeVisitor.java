/*
 * Renders a query-node tree as text. Boolean nodes become '( lhs OP rhs )', resolved against the
 * context's field operator. Field nodes become 'name:' plus their match, rendered by a fresh
 * StringMatchVisitor.
 */
package driven.search.visitor;

import driven.search.ast.BooleanOp;
import driven.search.ast.BooleanOpNode;
import driven.search.ast.FieldNode;

public class StringQueryNodeVisitor extends QueryNodeVisitor {
   
   StringBuilder builder = new StringBuilder();

   @Override
   public void booleanOpNode(BooleanOpNode node, VisitorContext context) {
      builder.append("( ");

      node.getLhs().visit(this, context);
      builder.append(" ");
      BooleanOp op = context.getFieldOp().resolveDefault(node.getOp());
      if (op != BooleanOp.DEFAULT) {
         builder.append(op.name());
         builder.append(" ");
      }
      node.getRhs().visit(this, context);

      builder.append(" )");
   }

   @Override
   public void fieldNode(FieldNode node, VisitorContext context) {
      // Pushing the field lets the match visitor read its SearchCase, and popping it afterwards
      // leaves outer fields on top.
      context.getCurrentFields().addFirst(node.getField());
      builder.append(node.getField().getName()).append(':');
      builder.append(node.getMatch().visit(new StringMatchVisitor(), context).buildString());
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
