package driven.search.ast;

import driven.search.visitor.QueryNodeVisitor;
import driven.search.visitor.VisitorContext;

public class QueryNode extends Node {
    /**
     * Default does nothing and returns the visitor it was given.
     */
    public <V extends QueryNodeVisitor> V visit(V visitor, VisitorContext context) {
        return visitor;
    }
}
