package driven.common.datamodel.scope;

import org.joda.time.Period;

/** A range of lengths of a duration field; a null bound is open. */
public class DurationInterval {
    private final DurationDef durationDef;
    private final Period from;
    private final Period to;

    public DurationInterval(DurationDef durationDef, Period from, Period to) {
        this.durationDef = durationDef;
        this.from = from;
        this.to = to;
    }

    public DurationDef getDurationDef() {
        return durationDef;
    }

    public Period getFrom() {
        return from;
    }

    public Period getTo() {
        return to;
    }
}
