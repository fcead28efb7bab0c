package driven.common.datamodel.scope;

import org.joda.time.Instant;

/** A time range on one status time field of a process; a null bound is open. */
public class StatusInterval {
    private final StatusTime statusTime;
    private final Instant since;
    private final Instant till;

    public StatusInterval(StatusTime statusTime, Instant since, Instant till) {
        this.statusTime = statusTime;
        this.since = since;
        this.till = till;
    }

    public StatusTime getStatusTime() {
        return statusTime;
    }

    public Instant getSince() {
        return since;
    }

    public Instant getTill() {
        return till;
    }
}
