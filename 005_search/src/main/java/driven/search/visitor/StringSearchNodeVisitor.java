/*
 * Renders search nodes as 'type:( query )', each query through a fresh StringQueryNodeVisitor. A
 * root node places its filter groups, in order, before its own query inside its own parentheses. A
 * null query node leaves the group empty.
 */
package driven.search.visitor;

import driven.search.ast.RootSearchNode;
import driven.search.ast.SearchNode;

public class StringSearchNodeVisitor extends SearchNodeVisitor {
   
   StringBuilder builder = new StringBuilder();

   @Override
   public void searchNode(SearchNode node, VisitorContext context) {
      builder.append(node.getType()).append(":( ");
      if (node.getQueryNode() != null) {
         builder.append(((StringQueryNodeVisitor) node.getQueryNode().visit(new StringQueryNodeVisitor(), context)).buildString());
      }
      builder.append(" )");
   }
   
   @Override
   public void rootSearchNode(RootSearchNode node, VisitorContext context) {
      builder.append(node.getType()).append(":( ");
      for (SearchNode searchNode : node.getSearchFilters()) {
         // Filter groups go into this same builder back to back with no separator, as in 'f:( q
         // )g:( r )'.
         searchNode(searchNode, context);
      }
      if (node.getQueryNode() != null) {
         builder.append(((StringQueryNodeVisitor) node.getQueryNode().visit(new StringQueryNodeVisitor(), context)).buildString());
      }
      builder.append(" )");
   }
   
   public String buildString() {
      try {
         return builder.toString();
      } finally {
         builder.setLength(0);
      }
   }
}
