/*
 * Builds, once when the class loads, a static lookup from a field key to its display metadata.
 * Each key maps to its own small map with a "displayName" entry and a "category" entry, where the
 * category is one of the four constants below. Keys joined by a colon pair two time fields and are
 * placed under the Duration category.
 */
package driven.common.datamodel.render.metadata;

import java.util.HashMap;
import java.util.Map;

public class HardcodedFieldsMetadata {
    /**
     * Key to {"displayName", "category"}; filled only by the static block below, and public and
     * non-final, so any code can read, change or replace it.
     */
    public static Map<String, Map<String, String>> fieldsMap = new HashMap<>();

    public static final String COMMON="Common", COUNTER_ALIASES="Counter Aliases", DURATION="Duration", TIME="Time";

    static {
        // Flat array read in triples of key, display name and category; its length must stay a
        // multiple of three, or the loop reads past the end and class initialization fails.
        final String [] fields = {
                "status", "Status", COMMON,
                "name", "Name", COMMON,
                "id", "ID", COMMON,
                "type", "Type", COMMON,
                "owner", "Owner", COMMON,
                "team", "Team", COMMON,
                "sliceRate", "Slice Rate", COMMON,
                "version", "Version", COMMON,
                "flowDescriptor.statements", "Statements", COMMON,
                "bytesRead", "Bytes Read", COUNTER_ALIASES,
                "bytesWritten", "Bytes Written", COUNTER_ALIASES,
                "taskRetryCount", "Task Retries", COUNTER_ALIASES,
                "tuplesRead", "Tuples Read", COUNTER_ALIASES,
                "tuplesWritten", "Tuples Written", COUNTER_ALIASES,
                "tuplesSpilled", "Tuples Spilled", COUNTER_ALIASES,
                "tuplesTrapped", "Tuples Trapped", COUNTER_ALIASES,
                "tuplesSpilledCoGroup", "CoGroup Tuples Spilled", COUNTER_ALIASES,
                "tuplesSpilledHashJoin", "HashJoin Tuples Spilled", COUNTER_ALIASES,
                "recordsRead", "Records Read", COUNTER_ALIASES,
                "recordsWritten", "Records Written", COUNTER_ALIASES,
                "cpuTime", "CPU Time", COUNTER_ALIASES,
                "duration", "Duration", DURATION,
                "pendingTime:finishedTime", "Total Duration", DURATION,
                "pendingTime:startTime", "Pending Duration", DURATION,
                "pendingTime:submitTime", "Pending:Submit Duration", DURATION,
                "pendingTime:runTime", "Pending:Run Duration", DURATION,
                "startTime:submitTime", "Started Duration", DURATION,
                "startTime:runTime", "Start:Run Duration", DURATION,
                "startTime:finishedTime", "Start:Finish Duration", DURATION,
                "submitTime:runTime", "Submitted Duration", DURATION,
                "submitTime:finishedTime", "Submit:Finish Duration", DURATION,
                "runTime:finishedTime", "Running Duration", DURATION,
                "pendingTime", "Pending Time", TIME,
                "startTime", "Start Time", TIME,
                "submitTime", "Submit Time", TIME,
                "runTime", "Run Time", TIME,
                "finishedTime", "Finished Time", TIME,
        };

        int counter = 0;
        // Each pass consumes three entries: starting at 0 it reads "status", "Status", COMMON and
        // leaves counter at 3; a repeated key would replace the earlier inner map with a fresh
        // one.
        while (counter < fields.length) {
            final String field = fields[counter++];
            fieldsMap.put(field, new HashMap<>());
            fieldsMap.get(field).put("displayName", fields[counter++]);
            fieldsMap.get(field).put("category", fields[counter++]);
        }
    }


}
