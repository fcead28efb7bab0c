package driven.search.ast.match;

import driven.search.visitor.MatchVisitor;
import driven.search.visitor.VisitorContext;

/**
 * A regular expression written between slashes; an escaped slash "\/" stands for "/".
 */
public class RegExMatch
	extends ValueMatch
{
	public RegExMatch(String value) {
		super(value.replace("\\/", "/"));
	}

	@Override
	public <V extends MatchVisitor> V visit(V visitor, VisitorContext context) {
		visitor.regexMatch(this, context);
		return visitor;
	}
}
