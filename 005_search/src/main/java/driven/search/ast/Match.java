/*
 * Base match node whose default visit does nothing and returns the visitor unchanged.
 */
package driven.search.ast;

import driven.search.visitor.MatchVisitor;
import driven.search.visitor.VisitorContext;

public class Match extends Node {
    public <V extends MatchVisitor> V visit(V visitor, VisitorContext context) {
        return visitor;
    }
}
