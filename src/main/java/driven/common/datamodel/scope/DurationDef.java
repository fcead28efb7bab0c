package driven.common.datamodel.scope;

import driven.management.schema.ProcessSchema;

import java.util.Objects;

/** A duration between two status times, stored under the field "beginField:endField". */
public class DurationDef {
    /** No duration given: stands for the process' plain duration field. */
    public static final DurationDef NULL = new DurationDef(null, null);

    private final StatusTime begin;
    private final StatusTime end;

    public DurationDef(StatusTime begin, StatusTime end) {
        this.begin = begin;
        this.end = end;
    }

    public String getDurationField() {
        if (begin == null || end == null)
            return ProcessSchema.Process.duration;
        return begin.field + ":" + end.field;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof DurationDef))
            return false;
        DurationDef that = (DurationDef) o;
        return begin == that.begin && end == that.end;
    }

    @Override
    public int hashCode() {
        return Objects.hash(begin, end);
    }
}
