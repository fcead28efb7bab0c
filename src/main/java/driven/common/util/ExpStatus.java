package driven.common.util;

import driven.common.cascading.Status;

import java.util.EnumSet;
import java.util.Set;

/** Status aliases and the statuses they expand to, as the search language's "finished". */
public enum ExpStatus {
    finished(EnumSet.of(Status.SKIPPED, Status.SUCCESSFUL, Status.STOPPED, Status.FAILED));

    private final Set<Status> statuses;

    ExpStatus(Set<Status> statuses) {
        this.statuses = statuses;
    }

    public Set<Status> statuses() {
        return statuses;
    }
}
