/*
 * Base visitor whose single callback for a param node does nothing.
 */
package driven.search.visitor;

import driven.search.ast.aggregation.ParamNode;

public class ParamNodeVisitor {

    public void paramNode(ParamNode paramNode, VisitorContext context) {
        // nothing to do
    }

}
