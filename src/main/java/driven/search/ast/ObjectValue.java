/*
 * Exposes a node's value as an Object resolved against a visitor context.
 */
package driven.search.ast;

import driven.search.visitor.VisitorContext;

public interface ObjectValue {
    Object getObjectValue(VisitorContext context);
}
