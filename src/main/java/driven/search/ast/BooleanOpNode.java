/*
 * A query tree node that joins two subqueries by an operator and hands itself to the visitor's
 * booleanOpNode method. Equality compares the operator and both sides, so parse trees with the
 * same structure compare equal.
 */
package driven.search.ast;

import driven.search.visitor.QueryNodeVisitor;
import driven.search.visitor.VisitorContext;

import java.util.Objects;

/**
 * Two queries joined by an operator; DEFAULT leaves the choice to the visitor's context.
 */
public class BooleanOpNode extends QueryNode {

    BooleanOp op;
    QueryNode lhs;
    QueryNode rhs;

    public BooleanOpNode(BooleanOp op, QueryNode lhs, QueryNode rhs) {
        this.op = op;
        this.lhs = lhs;
        this.rhs = rhs;
    }

    public BooleanOp getOp() {
        return op;
    }

    public QueryNode getLhs() {
        return lhs;
    }

    public QueryNode getRhs() {
        return rhs;
    }

    /**
     * This node does not descend into lhs or rhs; the visitor must do that if it needs them. The
     * visitor is returned so a caller can chain a read of its result.
     */
    @Override
    public <V extends QueryNodeVisitor> V visit(V visitor, VisitorContext context) {
        visitor.booleanOpNode(this, context);
        return visitor;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        BooleanOpNode that = (BooleanOpNode) object;
        return op == that.op && Objects.equals(lhs, that.lhs) && Objects.equals(rhs, that.rhs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(op, lhs, rhs);
    }

    @Override
    public String toString() {
        return "BooleanOpNode{op=" + op + ", lhs=" + lhs + ", rhs=" + rhs + '}';
    }
}
