/*
 * Boolean operators for combining terms, where DEFAULT means none was given.
 */
package driven.search.ast;

public enum BooleanOp {
    DEFAULT(""),
    AND("and"),
    OR("or");

    public final String value;

    BooleanOp(String value) {
        this.value = value;
    }

    /**
     * The receiver acts as the fallback: AND.resolveDefault(DEFAULT) gives AND, and
     * AND.resolveDefault(OR) gives OR.
     */
    public BooleanOp resolveDefault(BooleanOp op) {
        if (op == BooleanOp.DEFAULT) {
            return this;
        }
        return op;
    }
}
