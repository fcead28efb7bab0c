/*
 * Joins two clause builders under one operator, in parentheses, so nested joins keep their
 * grouping.
 */
package driven.search.query;

import driven.search.ast.BooleanOp;

/**
 * Builds two clauses joined by an operator, e.g. "( status:running OR finishedTime:>0 )".
 */
public class BooleanClauseBuilder implements LogicalOpBuilder {

    final LogicalOpBuilder lhs;
    final LogicalOpBuilder rhs;
    final BooleanOp op;

    public BooleanClauseBuilder(LogicalOpBuilder lhs, LogicalOpBuilder rhs, BooleanOp op) {
        this.lhs = lhs;
        this.rhs = rhs;
        this.op = op;
    }

    @Override
    public String build() {
        // DEFAULT leaves the operator out: with sides a and b it gives "( a b )", while AND gives
        // "( a AND b )".
        String operator = op == BooleanOp.DEFAULT ? " " : " " + op.name() + " ";
        return "( " + lhs.build() + operator + rhs.build() + " )";
    }
}
