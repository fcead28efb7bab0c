package driven.search.ast.match;

import driven.search.visitor.MatchVisitor;
import driven.search.visitor.VisitorContext;

/**
 * An id, or the start of one: a value shorter than a full id is partial and matches as a prefix.
 */
public class IDMatch
	extends ValueMatch
{
	/** Length of a full id. */
	public static final int ID_LENGTH = 32;

	public IDMatch(String value) {
		super(value);
	}

	public boolean isPartial() {
		return value.length() < ID_LENGTH;
	}

	@Override
	public <V extends MatchVisitor> V visit(V visitor, VisitorContext context) {
		visitor.idMatch(this, context);
		return visitor;
	}
}
