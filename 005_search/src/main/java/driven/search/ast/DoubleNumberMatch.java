/*
 * Reads the match's text as a double; getObjectValue returns that Double, and text that isn't a
 * number throws NumberFormatException.
 */
package driven.search.ast;

import driven.search.visitor.VisitorContext;

public class DoubleNumberMatch extends ValueMatch implements DoubleValue {

    public DoubleNumberMatch(String value) {
        super(value);
    }

    @Override
    public Double getDoubleValue(VisitorContext context) {
        return Double.parseDouble(getValue(context));
    }

    @Override
    public Object getObjectValue(VisitorContext context) {
        return getDoubleValue(context);
    }
}
