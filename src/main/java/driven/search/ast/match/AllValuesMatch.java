/*
 * Value match constructed with the asterisk wildcard as its value.
 */
package driven.search.ast.match;

public class AllValuesMatch extends ValueMatch
{
	public AllValuesMatch() {
		super("*");
	}
}
