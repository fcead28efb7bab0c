/*
 * Ties each process status to the ProcessSchema field recording when a process entered it, for
 * range queries on that time.
 */
package driven.common.datamodel.scope;

import driven.management.schema.ProcessSchema;

import java.util.Arrays;

public enum StatusTime {
    pending(ProcessSchema.Process.pendingTime),
    started(ProcessSchema.Process.startTime),
    submitted(ProcessSchema.Process.submitTime),
    running(ProcessSchema.Process.runTime),
    finished(ProcessSchema.Process.finishedTime);

    public final String field;

    /**
     * Gives "[pending, started, submitted, running, finished]", in declaration order.
     */
    public static String getEnumString() {
        return Arrays.toString(StatusTime.values());
    }

    StatusTime(String field) {
        this.field = field;
    }
}
