/*
 * A number value that yields a Long, resolved against a visitor context.
 */
package driven.search.ast;

import driven.search.visitor.VisitorContext;

public interface LongValue extends NumberValue {

    Long getLongValue(VisitorContext context);
}
