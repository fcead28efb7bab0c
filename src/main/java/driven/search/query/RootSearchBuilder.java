package driven.search.query;

import driven.search.ast.BooleanOp;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the search of one process level, e.g. "slice:( app:( id:X ) status:running )": the
 * filters on related levels first, then the clauses of this level.
 */
public class RootSearchBuilder {

    final String type;
    final List<RootSearchBuilder> relationFilters = new ArrayList<>();
    LogicalOpBuilder logicalOp;

    public RootSearchBuilder(String type) {
        this.type = type;
    }

    /**
     * Limits the results to those related to the matches of a search on another level.
     */
    public RootSearchBuilder relationFilter(String type) {
        RootSearchBuilder filter = new RootSearchBuilder(type);
        relationFilters.add(filter);
        return filter;
    }

    /**
     * Adds "field:value", joined by AND to the clauses already given.
     */
    public RootSearchBuilder addTerm(String field, Object value) {
        LogicalOpBuilder clause = new SingleClauseBuilder(field).addValue(value);
        logicalOp = logicalOp == null ? clause : new BooleanClauseBuilder(logicalOp, clause, BooleanOp.AND);
        return this;
    }

    /**
     * Replaces the clauses given so far.
     */
    public void setLogicalOp(LogicalOpBuilder logicalOp) {
        this.logicalOp = logicalOp;
    }

    public String build() {
        StringBuilder builder = new StringBuilder(type).append(":( ");
        for (RootSearchBuilder filter : relationFilters) {
            builder.append(filter.build()).append(' ');
        }
        if (logicalOp != null) {
            builder.append(logicalOp.build()).append(' ');
        }
        return builder.append(')').toString();
    }
}
