package driven.common.datamodel.scope;

import org.joda.time.Period;

/** The bucket size of a histogram over a duration field. */
public class DurationPeriod {
    private final Period period;
    private final DurationDef durationDef;

    public DurationPeriod(Period period, DurationDef durationDef) {
        this.period = period;
        this.durationDef = durationDef;
    }

    public Period getPeriod() {
        return period;
    }

    public DurationDef getDurationDef() {
        return durationDef;
    }

    /** True without a period or with a period of zero length. */
    public boolean isEmpty() {
        if (period == null)
            return true;
        for (int value : period.getValues())
            if (value != 0)
                return false;
        return true;
    }
}
