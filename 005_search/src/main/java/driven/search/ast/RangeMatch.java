/*
 * Models a range condition between two Match bounds, each with its own Inclusion flag, and
 * dispatches itself to a MatchVisitor via rangeMatch. The setters and constructor store values as
 * given. When a bound is a Period, the getters adjust on read: getLhs/getRhs return the Period's
 * boundedOn result for the stored flag, and certain flags are reported as their opposite. equals,
 * hashCode and toString use the raw stored fields.
 */
package driven.search.ast;

import driven.search.visitor.MatchVisitor;
import driven.search.visitor.VisitorContext;

import java.util.Objects;

public class RangeMatch extends Match {
    /**
     * Raw, unadjusted state. Two ranges that give the same getter results can still be unequal if
     * their stored flags differ.
     */
    Inclusion lhsInclusion;
    Match lhs;
    Match rhs;
    Inclusion rhsInclusion;

    /**
     * Leaves all four fields null. Both bound getters then return null, since instanceof is false
     * for null, and the inclusion getters return null.
     */
    public RangeMatch() {
    }

    public RangeMatch(Inclusion lhsInclusion, Match lhs, Match rhs, Inclusion rhsInclusion) {
        this.lhsInclusion = lhsInclusion;
        this.lhs = lhs;
        this.rhs = rhs;
        this.rhsInclusion = rhsInclusion;
    }

    public Inclusion getLhsInclusion() {
        // Only a left-exclusive Period bound is flipped through getOpposite. Any other
        // combination, including a null lhs, returns the stored flag.
        if (lhs instanceof Period &&
                this.lhsInclusion == Inclusion.LH_EXCLUSIVE) {
            return this.lhsInclusion.getOpposite();
        } else {
            return this.lhsInclusion;
        }
    }

    public void setLhsInclusion(Inclusion lhsInclusion) {
        this.lhsInclusion = lhsInclusion;
    }

    public Match getLhs() {
        if (lhs instanceof Period) {
            // Passes the stored, unflipped flag to boundedOn. Feeding getter results back through
            // the setters would therefore store the flipped flag and change later reads.
            return ((Period) lhs).boundedOn(this.lhsInclusion);
        } else {
            return lhs;
        }
    }

    public void setLhs(Match lhs) {
        this.lhs = lhs;
    }

    public Match getRhs() {
        if (rhs instanceof Period) {
            // Mirrors getLhs: a Period bound is rebuilt from the stored rhsInclusion on every
            // call, not cached.
            return ((Period) rhs).boundedOn(this.rhsInclusion);
        } else {
            return rhs;
        }
    }

    public void setRhs(Match rhs) {
        this.rhs = rhs;
    }

    public Inclusion getRhsInclusion() {
        if (rhs instanceof Period &&
                this.rhsInclusion == Inclusion.RH_INCLUSIVE) {
            // A right-inclusive Period is reported as exclusive, matching the bound chosen by
            // boundedOn.
            return this.rhsInclusion.getOpposite();
        } else {
            return this.rhsInclusion;
        }
    }

    public void setRhsInclusion(Inclusion rhsInclusion) {
        this.rhsInclusion = rhsInclusion;
    }

    @Override
    public <V extends MatchVisitor> V visit(V visitor, VisitorContext context) {
        // The visitor reads this node's bounds through the getters. The same visitor instance is
        // returned so calls can be chained.
        visitor.rangeMatch(this, context);
        return visitor;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        RangeMatch that = (RangeMatch) object;
        return lhsInclusion == that.lhsInclusion &&
                Objects.equals(lhs, that.lhs) &&
                Objects.equals(rhs, that.rhs) &&
                rhsInclusion == that.rhsInclusion;
    }

    @Override
    public int hashCode() {
        return Objects.hash(lhsInclusion, lhs, rhs, rhsInclusion);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("RangeMatch{");
        sb.append("lhsInclusion=").append(lhsInclusion);
        sb.append(", lhs=").append(lhs);
        sb.append(", rhs=").append(rhs);
        sb.append(", rhsInclusion=").append(rhsInclusion);
        sb.append('}');
        return sb.toString();
    }
}
