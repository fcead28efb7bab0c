/*
 * Stands for the current time, built with the now relative unit. getValue returns the context's
 * now token when one is set, else the current clock in milliseconds as text, while getLongValue
 * reads the system clock and ignores the token.
 */
package driven.search.ast.match;

import driven.search.unit.RelativeDateUnits;
import driven.search.visitor.VisitorContext;

public class NowMatch
	extends OffsetDateTimeMatch
{

	public NowMatch() {
		super(RelativeDateUnits.now);
	}

	@Override
	public String getValue(VisitorContext context) {
		if (context.getNowToken() != null) {
			return context.getNowToken();
		}
		return Long.toString(System.currentTimeMillis());
	}

	@Override
	public Long getLongValue(VisitorContext context) {
		return System.currentTimeMillis();
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("NowMatch{");
		sb.append('}');
		return sb.toString();
	}
}
