/*
 * Boolean connectives; resolveDefault replaces DEFAULT with the receiver, e.g.
 * OR.resolveDefault(DEFAULT) gives OR.
 */
package driven.search.ast;

public enum BooleanOp {
    DEFAULT,
    AND,
    OR,;

    public BooleanOp resolveDefault(BooleanOp op) {
        if (op == DEFAULT) {
            return this;
        }
        return op;
    }
}
