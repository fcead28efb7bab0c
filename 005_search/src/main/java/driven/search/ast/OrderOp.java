/*
 * Sort direction operators keyed by their symbols: + or > for ascending, - or < for descending,
 * and the empty string for none. A static map built once from every constant's symbols backs
 * lookup, which returns null for an unknown symbol.
 */
package driven.search.ast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Operators for use in ordering fields.
 */
public enum OrderOp {
    NONE(""),
    ASC("+", ">"),
    DESC("-", "<");

    static Map<String, OrderOp> map;

    static {
        map = new HashMap<String, OrderOp>();
        for (OrderOp value : values()) {
            for (String op : value.opStrings) {
                map.put(op, value);
            }
        }
    }

    public static OrderOp lookup(String op) {
        return map.get(op);
    }

    public static List<String> list(Map<String, OrderOp> values) {
        List<String> result = new ArrayList<>();

        for (Map.Entry<String, OrderOp> entry : values.entrySet()) {
            // Prefixes each field with its operator's first symbol, so title with DESC becomes
            // -title and with NONE stays title.
            result.add(entry.getValue().getOpString() + entry.getKey());
        }

        return result;
    }

    String[] opStrings;

    OrderOp(String... opStrings) {
        this.opStrings = opStrings;
    }

    public String getOpString() {
        return opStrings[0];
    }
}
