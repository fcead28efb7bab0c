/*
 * Represents the current instant as an offset match. Its string value prefers the context's now
 * token and falls back to the system clock in millis. getLongValue always reads the system clock
 * and ignores the token.
 */
package driven.search.ast;

import driven.search.unit.RelativeDateUnits;
import driven.search.visitor.VisitorContext;

public class NowMatch extends OffsetDateTimeMatch {
    public NowMatch() {
        super(RelativeDateUnits.now);
    }

    @Override
    public String getValue(VisitorContext context) {
        if (context.getNowToken() != null) {
            return context.getNowToken();
        } else {
            return Long.toString(System.currentTimeMillis());
        }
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
