package driven.search.ast.match;

import driven.search.ast.BooleanOp;
import driven.search.visitor.MatchVisitor;
import driven.search.visitor.VisitorContext;

import java.util.Map;
import java.util.TreeMap;

/**
 * A term that may be an alias for several values, e.g. status "finished" for skipped, successful,
 * stopped or failed. Aliases are found ignoring case, and a term matches any of its values.
 */
public class AliasedTermMatch
	extends TermMatch
{
	Map<String, String[]> aliases = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public AliasedTermMatch(String value, Map<String, String[]> aliases) {
		super(value);
		this.aliases.putAll(aliases);
	}

	public boolean isAlias(VisitorContext context) {
		return aliases.containsKey(getValue(context));
	}

	/**
	 * A copy, so a caller may change the case of the values in place.
	 */
	public String[] getValues(VisitorContext context) {
		String[] values = aliases.get(getValue(context));
		return values == null ? new String[] {getValue(context)} : values.clone();
	}

	public BooleanOp getOp() {
		return BooleanOp.OR;
	}

	@Override
	public <V extends MatchVisitor> V visit(V visitor, VisitorContext context) {
		visitor.aliasedTermMatch(this, context);
		return visitor;
	}
}
