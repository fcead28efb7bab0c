/*
 * Describes a date range named by a relative term such as today, this, last or ago, plus a unit
 * and offset, by overriding hooks of BaseDateTimeRangeMatch. The unit is stored in its canonical
 * form. For today and this the right-hand bound is the current instant, and for today that bound
 * is also inclusive. Other bounds are OffsetDateTimeMatch instants built by createInstant at the
 * offset plus the adjustment it is given.
 */
package driven.search.ast;

import driven.search.unit.CalendarUnits;
import driven.search.unit.RelativeDateUnits;

import java.util.Objects;

/**
 * A Range Match with offset based on a <b>relative</b> term.
 */
public class OffsetDateTimeRangeMatch extends BaseDateTimeRangeMatch {
    RelativeDateUnits dateUnit;
    String relativeTerm;
    Integer offset;

    public OffsetDateTimeRangeMatch(UnaryOp op, RelativeDateUnits dateUnit) {
        // Uses the constant's name as the relative term, so the special cases below apply only
        // when that name is today, this or last, ignoring case.
        this(op, dateUnit.name(), dateUnit.units, dateUnit.offset);
        this.dateUnit = dateUnit;
    }

    public OffsetDateTimeRangeMatch(UnaryOp op, String relativeTerm, CalendarUnits unit, int offset) {
        // unit must not be null here, since getCanonicalUnit is called on it.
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

    @Override
    public Inclusion getRhsInclusion() {
        if (isToday()) {
            return Inclusion.RH_INCLUSIVE;
        } else {
            return super.getRhsInclusion();
        }
    }

    @Override
    public Match getRhs() {
        if (isNow()) {
            return new NowMatch();
        } else {
            return super.getRhs();
        }
    }

    @Override
    protected int getRHSAdjust() {
        // For last the adjust is the negated offset, so offset -3 gives 3 and offset plus adjust
        // is 0. For every other term the adjust is 1.
        return isLast() ? -1 * offset : 1;
    }

    protected boolean isNow() {
        return isToday() || isThis();
    }

    @Override
    protected Match createInstant(Integer adjust) {
        return new OffsetDateTimeMatch(unit, offset + adjust);
    }

    private boolean isToday() {
        // relativeTerm must not be null, since each of these checks calls a method on it.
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
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        // Also compares the fields held by the base class before checking the constant, term and
        // offset.
        if (!super.equals(object)) return false;
        OffsetDateTimeRangeMatch that = (OffsetDateTimeRangeMatch) object;
        return dateUnit == that.dateUnit &&
                Objects.equals(relativeTerm, that.relativeTerm) &&
                Objects.equals(offset, that.offset);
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
