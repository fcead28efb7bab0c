/*
 * Base match node whose default visit calls nothing and returns the visitor unchanged, so
 * subclasses override visit to dispatch.
 */
package driven.search.ast.match;

import driven.search.ast.Node;
import driven.search.visitor.MatchVisitor;
import driven.search.visitor.VisitorContext;

public class Match
	extends Node
{
	public <V extends MatchVisitor> V visit(V visitor, VisitorContext context) {
		return visitor;
	}
}
