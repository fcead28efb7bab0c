/*
 * Offers an empty requestNode hook that subclasses override to handle a RequestNode.
 */
package driven.search.visitor;

import driven.search.ast.RequestNode;

public class RequestNodeVisitor {

   public void requestNode(RequestNode requestNode, VisitorContext context) {
   }
}
