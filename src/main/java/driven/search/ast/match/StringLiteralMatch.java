package driven.search.ast.match;

import driven.search.visitor.MatchVisitor;
import driven.search.visitor.VisitorContext;

/**
 * Text written between double quotes, matched as a whole; an escaped quote stands for a quote.
 */
public class StringLiteralMatch
	extends ValueMatch
{
	public StringLiteralMatch(String value) {
		super(value.replace("\\\"", "\""));
	}

	@Override
	public <V extends MatchVisitor> V visit(V visitor, VisitorContext context) {
		visitor.stringLiteralMatch(this, context);
		return visitor;
	}
}
