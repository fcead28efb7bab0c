/*
 * Describes a relative range, made from a term, a calendar unit and an offset, on top of
 * BaseDateTimeRangeMatch. This class changes only the right-hand side. The term "today" makes the
 * right side inclusive, and "today" or "this" make it end at a NowMatch. getRHSAdjust and
 * createInstant provide the adjustment and the OffsetDateTimeMatch instants from which the base
 * class builds its bounds. The term checks ignore case.
 */
package driven.search.ast.match;

import driven.search.ast.Inclusion;
import driven.search.ast.UnaryOp;
import driven.search.unit.CalendarUnits;
import driven.search.unit.RelativeDateUnits;

import java.util.Objects;

public class OffsetDateTimeRangeMatch extends BaseDateTimeRangeMatch {

    /**
     * Null when the four-argument constructor is used directly.
     */
    RelativeDateUnits dateUnit;
    String relativeTerm;
    /**
     * Boxed, but every constructor assigns it from an int.
     */
    Integer offset;

    /**
     * The constant's enum name becomes the relative term, so the term checks compare against that
     * name without regard to case.
     */
    public OffsetDateTimeRangeMatch(UnaryOp op, RelativeDateUnits dateUnit) {
        this(op, dateUnit.name(), dateUnit.units, dateUnit.offset);
        this.dateUnit = dateUnit;
    }

    public OffsetDateTimeRangeMatch(UnaryOp op, String relativeTerm, CalendarUnits unit, int offset) {
        // The unit is stored in canonical form, so instants and equality always use canonical
        // units.
        this.unit = unit.getCanonicalUnit();
        this.op = op;
        this.relativeTerm = relativeTerm;
        this.offset = offset;
    }

    public String getRelativeTerm() {
        return relativeTerm;
    }

    public void setRelativeTerm(String relativeTerm) {
        this.relativeTerm = relativeTerm;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Only "today" forces an inclusive right side; every other term uses the base class's choice.
     */
    @Override
    public Inclusion getRhsInclusion() {
        if (isToday()) {
            return Inclusion.RH_INCLUSIVE;
        }
        return super.getRhsInclusion();
    }

    /**
     * For "today" and "this", the range ends at the current moment rather than at a computed unit
     * boundary.
     */
    @Override
    public Match getRhs() {
        if (isNow()) {
            return new NowMatch();
        }
        return super.getRhs();
    }

    @Override
    protected int getRHSAdjust() {
        // For "last" the adjustment is the negated offset, so offset + adjust in createInstant
        // comes out at zero. For example, offset -3 gives adjust 3 and an instant at offset 0. Any
        // other term adjusts by one unit.
        return isLast() ? -1 * offset : 1;
    }

    protected boolean isNow() {
        return isToday() || isThis();
    }

    @Override
    protected Match createInstant(Integer adjust) {
        // The instant is built without a RelativeDateUnits constant, so it never substitutes the
        // now token.
        return new OffsetDateTimeMatch(unit, offset + adjust);
    }

    private boolean isToday() {
        return relativeTerm.equalsIgnoreCase("today");
    }

    private boolean isThis() {
        return relativeTerm.equalsIgnoreCase("this");
    }

    private boolean isLast() {
        return relativeTerm.equalsIgnoreCase("last");
    }

    private boolean isAgo() {
        return relativeTerm.equalsIgnoreCase("ago");
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        if (!super.equals(object)) {
            return false;
        }
        OffsetDateTimeRangeMatch that = (OffsetDateTimeRangeMatch) object;
        // dateUnit takes part in equality, so two ranges built from the same term text differ when
        // only one of them came from a constant.
        return dateUnit == that.dateUnit && Objects.equals(relativeTerm, that.relativeTerm) && Objects.equals(
                offset, that.offset);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), dateUnit, relativeTerm, offset);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("OffsetDateTimeRangeMatch{");
        sb.append("dateUnit=").append(dateUnit);
        sb.append(", relativeTerm='").append(relativeTerm).append('\'');
        sb.append(", offset=").append(offset);
        sb.append('}');
        return sb.toString();
    }
}
