package driven.search.ast;

import driven.common.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sort direction. "+" or ">" means ascending, "-" or "<" means descending, and no prefix means
 * NONE.
 */
public enum OrderOp {
    NONE(""),
    ASC("+", ">"),// greater than
    DESC("-", "<");// less than

    static Map<String, OrderOp> map;
    static Pattern pattern;

    static {
        // Indexes every alias string, so both "+" and ">" resolve to ASC.
        map = new HashMap<>();
        for (OrderOp unaryOp : OrderOp.values()) {
            for (String string : unaryOp.opStrings) {
                map.put(string, unaryOp);
            }
        }
        // Group 1 is an optional one-character prefix. Group 2 is the rest, taken as the field
        // name.
        pattern = Pattern.compile("^([+-<>]?)(.*)$");
    }

    /**
     * An empty or null op gives NONE. A string not in the map gives null.
     */
    public static OrderOp lookup(String op) {
        if (StringUtil.isEmpty(op)) {
            return OrderOp.NONE;
        }
        return map.get(op);
    }

    /**
     * parses strings like "+cpu_time" or "-artifactSize" into an ordered map of field to sort order
     *
     * @param values strings to parse
     * @return the parsed map
     */
    public static Map<String, OrderOp> unlist(List<String> values) {
        // Keeps input order. A repeated field keeps its first position but takes the last
        // direction given.
        Map<String, OrderOp> result = new LinkedHashMap<>();
        if (values == null) {
            return result;
        }
        // Null entries are skipped.
        for (String value : values) {
            if (value == null) {
                continue;
            }
            Matcher matcher = pattern.matcher(value);
            if (!matcher.matches()) {
                continue;
            }
            String op = matcher.group(1);
            String field = matcher.group(2);
            result.put(field, OrderOp.lookup(op));
        }
        return result;
    }

    /**
     * Inverse of unlist, using the first alias. For example, ">x" parses to ASC and is written
     * back as "+x". NONE adds no prefix.
     */
    public static List<String> list(Map<String, OrderOp> values) {
        List<String> result = new ArrayList<> ();
        for(Map.Entry<String, OrderOp> entry : values.entrySet()){
            result.add((entry.getValue()).getOpString() + entry.getKey());
        }
        return result;
    }

    String[] opStrings;// several strings may map to a single operation

    OrderOp(String... opStrings) {
        this.opStrings = opStrings;
    }

    /**
     * returns the first string of this operation's strings
     */
    public String getOpString() {
        // The canonical string is always the first one passed to the constructor.
        return opStrings[0];
    }
}
