package driven.search.ast.match;

/**
 * A bare word, visited as a plain value; a '*' in it asks for a prefix match.
 */
public class TermMatch
	extends ValueMatch
{
	public TermMatch(String value) {
		super(value);
	}
}
