/*
 * Offers empty hooks for SearchNode and RootSearchNode; a subclass overrides only those it needs.
 */
package driven.search.visitor;

import driven.search.ast.RootSearchNode;
import driven.search.ast.SearchNode;

public class SearchNodeVisitor {

   public void searchNode(SearchNode node, VisitorContext context) {
   }
   
   public void rootSearchNode(RootSearchNode node, VisitorContext context) {
   }
}
