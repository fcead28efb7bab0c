/*
 * Base query-node visitor: boolean nodes visit their left then right operand with this visitor,
 * and field nodes do nothing until overridden.
 */
package driven.search.visitor;

import driven.search.ast.BooleanOpNode;
import driven.search.ast.FieldNode;

public class QueryNodeVisitor {

   public void booleanOpNode(BooleanOpNode node, VisitorContext context) {
      node.getLhs().visit(this, context);
      node.getRhs().visit(this, context);
   }

   public void fieldNode(FieldNode node, VisitorContext context) {
   }
}
