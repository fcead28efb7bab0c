/*
 * Collects the values of one field, each with its operator string in front, and writes them as a
 * single clause.
 */
package driven.search.query;

import driven.common.util.StringUtil;
import driven.search.ast.UnaryOp;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the clause of one field, e.g. "status:running" or "finishedTime:>1420070400000"; several
 * values give "field:( a OR b )".
 */
public class SingleClauseBuilder implements LogicalOpBuilder {

    final String field;
    final List<String> values = new ArrayList<>();

    public SingleClauseBuilder(String field) {
        this.field = field;
    }

    public SingleClauseBuilder addValue(Object value) {
        return addValue(value, UnaryOp.NONE);
    }

    public SingleClauseBuilder addValue(Object value, UnaryOp op) {
        values.add(op.getOpString() + value);
        return this;
    }

    @Override
    public String build() {
        // One value gives a bare clause such as "status:running"; two or more are joined by OR in
        // parentheses, as in "status:( running OR failed )".
        if (values.size() == 1) {
            return field + ":" + values.get(0);
        }
        return field + ":( " + StringUtil.join(values, " OR ") + " )";
    }
}
