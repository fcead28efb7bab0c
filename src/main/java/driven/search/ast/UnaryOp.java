package driven.search.ast;

import java.util.HashMap;
import java.util.Map;

/**
 * Comparison written before a value, e.g. ">=5kb". NONE means no operator was written.
 */
public enum UnaryOp {
    NONE(""),
    EQUAL("="),
    NOT_EQUAL("!="),
    LESS("<"),
    LESS_EQUAL("<="),
    GREATER(">"),
    GREATER_EQUAL(">=");

    static final Map<String, UnaryOp> map = new HashMap<>();

    static {
        for (UnaryOp op : values()) {
            map.put(op.opString, op);
        }
    }

    /**
     * Spacing around the operator is ignored; null or an unknown operator gives null.
     */
    public static UnaryOp lookup(String op) {
        return op == null ? null : map.get(op.trim());
    }

    final String opString;

    UnaryOp(String opString) {
        this.opString = opString;
    }

    public String getOpString() {
        return opString;
    }
}
