package driven.common.cascading;

/** The states a process (app, flow, step, slice) passes through, as stored in its status field. */
public enum Status {
    PENDING, SKIPPED, STARTED, SUBMITTED, RUNNING, SUCCESSFUL, STOPPED, FAILED;

    /** Looks a status up by name regardless of case, e.g. "running" gives RUNNING. */
    public static Status resolve(String name) {
        return valueOf(name.trim().toUpperCase());
    }
}
