/*
 * A number value that yields a Double, resolved against a visitor context.
 */
package driven.search.ast;

import driven.search.visitor.VisitorContext;

public interface DoubleValue extends NumberValue {

    Double getDoubleValue(VisitorContext context);
}
