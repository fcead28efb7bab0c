/*
 * Renders a parameter as its name, a colon, and its match rendered by a fresh StringMatchVisitor,
 * e.g. "p:x". buildString returns the text and clears the builder.
 */
package driven.search.visitor.string;

import driven.search.ast.aggregation.ParamNode;
import driven.search.visitor.ParamNodeVisitor;
import driven.search.visitor.VisitorContext;

public class StringParamNodeVisitor extends ParamNodeVisitor {

    StringBuilder builder = new StringBuilder();

    @Override
    public void paramNode(ParamNode paramNode, VisitorContext context) {
        builder.append(paramNode.getParam().getName())
                .append(':')
                .append(paramNode.getMatch().visit(new StringMatchVisitor(), context).buildString());
    }

    public String buildString() {
        try {
            return builder.toString();
        } finally {
            builder.setLength(0);
        }
    }
}
