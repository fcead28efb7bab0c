/*
 * Represents a two-sided range of Match bounds, each with an Inclusion. The getters normalise
 * Period bounds. A Period left bound marked exclusive is moved forward by boundedOn and reported
 * with the opposite inclusion. A Period right bound marked inclusive is moved forward in the same
 * way and reported with the opposite inclusion. The raw fields stay unchanged and are used by
 * equals, hashCode and toString. Visitors reach it through rangeMatch.
 */
package driven.search.ast.match;

import driven.search.ast.Inclusion;
import driven.search.ast.Period;
import driven.search.visitor.MatchVisitor;
import driven.search.visitor.VisitorContext;

import java.util.Objects;

public class RangeMatch extends Match {

    Inclusion lhsInclusion;
    Match lhs;
    Match rhs;

    Inclusion rhsInclusion;

    /**
     * Leaves every field null, so the setters must fill them before the getters are used.
     */
    public RangeMatch() {
        super();
    }

    public RangeMatch(Inclusion lhsInclusion, Match lhs, Match rhs, Inclusion rhsInclusion) {
        this.lhsInclusion = lhsInclusion;
        this.lhs = lhs;
        this.rhs = rhs;
        this.rhsInclusion = rhsInclusion;
    }

    public Inclusion getLhsInclusion() {
        // Must be read together with getLhs. That getter shifts the bound for this same case, so
        // the flipped inclusion describes the shifted value.
        if (lhs instanceof Period && lhsInclusion == Inclusion.LH_EXCLUSIVE) {
            return lhsInclusion.getOpposite();
        }
        return lhsInclusion;
    }

    public void setLhsInclusion(Inclusion lhsInclusion) {
        this.lhsInclusion = lhsInclusion;
    }

    public Match getLhs() {
        if (lhs instanceof Period) {
            // boundedOn receives the stored inclusion, not the one getLhsInclusion reports. With
            // OffsetDateTimeMatch, LH_EXCLUSIVE advances the offset by one.
            return ((Period) lhs).boundedOn(lhsInclusion);
        }
        return lhs;
    }

    public void setLhs(Match lhs) {
        this.lhs = lhs;
    }

    public Match getRhs() {
        if (rhs instanceof Period) {
            // The right bound is shifted in the same way. For OffsetDateTimeMatch, RH_INCLUSIVE
            // moves to the start of the next unit, and getRhsInclusion then reports the opposite
            // inclusion.
            return ((Period) rhs).boundedOn(rhsInclusion);
        }
        return rhs;
    }

    public void setRhs(Match rhs) {
        this.rhs = rhs;
    }

    public Inclusion getRhsInclusion() {
        if (rhs instanceof Period && rhsInclusion == Inclusion.RH_INCLUSIVE) {
            return rhsInclusion.getOpposite();
        }
        return rhsInclusion;
    }

    public void setRhsInclusion(Inclusion rhsInclusion) {
        this.rhsInclusion = rhsInclusion;
    }

    @Override
    public <V extends MatchVisitor> V visit(V visitor, VisitorContext context) {
        visitor.rangeMatch(this, context);
        return visitor;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (object == null || getClass() != object.getClass()) {
            return false;
        }
        RangeMatch that = (RangeMatch) object;
        // Compares the stored fields rather than the normalised getter values.
        return lhsInclusion == that.lhsInclusion && Objects.equals(lhs, that.lhs) && Objects.equals(
                rhs, that.rhs) && rhsInclusion == that.rhsInclusion;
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
