/*
 * Renders a whole request on one line. It starts with the root search text from a fresh
 * StringSearchNodeVisitor, then adds space-separated fields:, sort:, from: and limit: parts, with
 * fields and sort entries comma-joined.
 */
package driven.search.visitor;

import driven.search.ast.OrderOp;
import driven.search.ast.RequestNode;
import driven.search.ast.RootSearchNode;

import org.apache.commons.lang.StringUtils;

public class StringRequestNodeVisitor extends RequestNodeVisitor {
   
   StringBuilder builder = new StringBuilder();

   @Override
   public void requestNode(RequestNode requestNode, VisitorContext context) {
      RootSearchNode rootSearchNode = requestNode.getRootSearchNode();
      builder.append(rootSearchNode.visit(new StringSearchNodeVisitor(), context).buildString());
      builder.append(" ").append("fields:").append(StringUtils.join(requestNode.getFields(), ","))
            .append(" ").append("sort:")
            .append(StringUtils.join(OrderOp.list(requestNode.getSort()), ","))
            .append(" ").append("from:").append(requestNode.getFrom())
            .append(" ").append("limit:").append(requestNode.getLimit());
   }
   
   /**
    * Does not clear the builder, so further requestNode calls append to the earlier text.
    */
   public String buildString() {
      return builder.toString();
   }
}
