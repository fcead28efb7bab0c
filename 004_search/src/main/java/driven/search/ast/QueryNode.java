package driven.search.ast;

import driven.search.visitor.QueryNodeVisitor;
import driven.search.visitor.VisitorContext;

public class QueryNode extends Node {
    /**
     * Default does nothing; the return type is QueryNodeVisitor rather than V.
     */
    public <V extends QueryNodeVisitor> QueryNodeVisitor visit(V visitor, VisitorContext context) {
        return visitor;
    }
}
