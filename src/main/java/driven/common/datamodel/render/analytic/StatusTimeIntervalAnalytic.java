/*
 * Builds an ordered map of time buckets covering the requested range, then walks each process map
 * through every bucket it overlaps and bumps the counter for the status it had reached by the end
 * of that bucket. populateBuckets creates the buckets on its first call, and getResult reads them
 * back as a QueryResult keyed by bucket start. If populateBuckets has never run, getResult returns
 * an empty result. Maps for unfinished processes get the current time written into finishedTime.
 * resolveScopeResultFields is static and returns the field names, including the two colon-joined
 * phase fields declared here.
 */
package driven.common.datamodel.render.analytic;

import driven.common.cascading.Status;
import driven.common.es.response.Result;
import driven.common.es.response.query.QueryResult;
import static driven.management.schema.ProcessSchema.Process;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.core.MultivaluedMap;

import org.joda.time.MutableDateTime;

/**
 * Counts, per time bucket, how many processes were in each status by the end of that bucket.
 */
public class StatusTimeIntervalAnalytic extends TimeIntervalBucketer {
    static final String PENDING_TO_RUNNING_FIELD = "pendingTime:runTime";
    static final String RUNNING_TO_FINISHED_FIELD = "runTime:finishedTime";

    /**
     * Keys are bucket start times in ascending millis, and each value holds the per-status counts
     * for that bucket. The map stays null until populateBuckets first runs.
     */
    protected TreeMap<Long, BucketCell> buckets = null;

    /**
     * Passes the interval table and page size on to TimeIntervalBucketer unchanged.
     */
    public StatusTimeIntervalAnalytic(MultivaluedMap<String, String> params, long userTimezoneOffset, int weekStartsOnDay, Map<String, Long> bucketIntervals, int bucketsPerPage) {
        super(params, userTimezoneOffset, weekStartsOnDay, bucketIntervals, bucketsPerPage);
    }

    public StatusTimeIntervalAnalytic(MultivaluedMap<String, String> params, long userTimezoneOffset,
                                      int weekStartsOnDay) {
        super(params, userTimezoneOffset, weekStartsOnDay);
    }

    /**
     * Builds a new array on each call, so a caller may change its copy.
     */
    public static String[] resolveScopeResultFields() {
        return new String[]{
                Process.id,
                Process.status,
                Process.statusTime,
                PENDING_TO_RUNNING_FIELD,
                RUNNING_TO_FINISHED_FIELD,
                Process.duration,
                Process.effectiveParallelism,
                Process.pendingTime,
                Process.startTime,
                Process.runTime,
                Process.finishedTime,
                Process.submitTime
        };
    }

    /**
     * Keys run from bucketsSince up to, but not including, bucketsTill, so the last bucket can be
     * shorter. For example, since 0, till 2500 and size 1000 give keys 0, 1000 and 2000, and the
     * last bucket covers 2000 to 2499. An empty range leaves the map empty.
     */
    protected void initBuckets() {
        buckets = new TreeMap<Long, BucketCell>();
        MutableDateTime bucketStart = null;
        for (long millis = bucketsSince; millis < bucketsTill; ) {
            buckets.put(millis, new BucketCell());
            // Multi-month sizes step by a whole number of months from the range start; others use
            // the fixed length.
            if (isMonthBasedInterval(bucketSize)) {
                if (bucketStart == null) {
                    // The same object is advanced each time. A day that Joda clamps, such as 31
                    // January becoming 28 February, carries on into the later months.
                    bucketStart = new MutableDateTime(bucketsSince);
                }
                bucketStart.addMonths(getMonthsCount(bucketSize));
                millis = bucketStart.getMillis();
            } else {
                // The size must be a key of bucketSizes; otherwise the lookup yields null and
                // unboxing throws.
                millis += bucketSizes.get(bucketSize);
            }
        }
    }

    public void populateBuckets(Collection<Map<String, Object>> values) {
        if (buckets == null) {
            initBuckets();
        }

        for (Map<String, Object> val : values) {
            // Pending times before the range start are clamped to bucketsSince. A process that
            // began earlier is therefore counted from the first bucket.
            long from = getNumberOrDefault(val.get(Process.pendingTime), 0l).longValue() > bucketsSince ?
                    getNumberOrDefault(val.get(Process.pendingTime), 0l).longValue() : bucketsSince;
            if (from > bucketsTill) {
                continue;
            }
            // Missing phase times become 0, which findStatusForBucket reads as the phase not
            // reached.
            Number pendingTime = getNumberOrDefault(val.get(Process.pendingTime), 0l);
            Number startedTime = getNumberOrDefault(val.get(Process.startTime), 0l);
            Number submittedTime = getNumberOrDefault(val.get(Process.submitTime), 0l);
            Number runningTime = getNumberOrDefault(val.get(Process.runTime), 0l);

            long to;
            // Unlike the phase times, finishedTime gets no default, so each map must carry it as a
            // Number.
            if (((Number) val.get(Process.finishedTime)).longValue() != 0l) {
                to = ((Number) val.get(Process.finishedTime)).longValue();
            } else {
                to = System.currentTimeMillis();
                // Unfinished processes are treated as ending now; the stored value is also read by
                // findStatusForBucket below.
                val.put(Process.finishedTime, to);
            }
            // A process that ended before the range overlaps no bucket and is skipped.
            if (to < bucketsSince) {
                continue;
            }

            // from is at least bucketsSince, which is the first key, so when buckets exist,
            // floorKey returns the start of the bucket holding from.
            Long bucketStart = buckets.floorKey(from);
            Long nextBucketKey;
            do {
                // ceilingKey yields null only for the last bucket. Substituting bucketsTill makes
                // that bucket end at the range end. Example: keys 0, 1000, 2000, till 3000, from
                // 1500, to 2200. The loop visits 1000, judged at 2000, then 2000, judged at 3000,
                // then stops because 3000 is not below to.
                nextBucketKey = buckets.ceilingKey(bucketStart + 1);
                if (nextBucketKey == null) {
                    nextBucketKey = bucketsTill;
                }
                // status the process had by the end of this bucket
                Status bucketAppStatus = findStatusForBucket(
                        nextBucketKey,
                        pendingTime.longValue(),
                        startedTime.longValue(),
                        submittedTime.longValue(),
                        runningTime.longValue(),
                        ((Number) val.get(Process.finishedTime)).longValue(),
                        (String) val.get(Process.status)
                );
                // A null status means no phase had begun by the bucket end, so nothing is counted.
                if (bucketAppStatus != null && buckets.get(bucketStart) != null) {
                    buckets.get(bucketStart).add(bucketAppStatus);
                }
                bucketStart = nextBucketKey;
            } while ((bucketStart < to) && (bucketStart < bucketsTill));
        }
    }

    /**
     * Checks the latest phase first, so a process is counted only in the furthest phase reached
     * before the bucket end. Null means no phase started yet, so the process is left out of that
     * bucket.
     */
    private static Status findStatusForBucket(final long to,
                                              final long pendingTime,
                                              final long startedTime,
                                              final long submittedTime,
                                              final long runningTime,
                                              final long finishedTime,
                                              final String status) {
        // Once finished, the stored status string is used as is; valueOf throws if it is no Status
        // name.
        if (finishedTime < to) {
            // The comparison with to, the next bucket's start, asks whether the process finished
            // before this bucket closed.
            return Status.valueOf(status);
        }

        // A zero time means the phase was never reached. The checks follow a fixed order rather
        // than the timestamps. Example: runTime 1200, submitTime 1100, to 2000 gives RUNNING.
        if ((runningTime != 0l) && (runningTime < to)) {
            return Status.RUNNING;
        }

        if ((submittedTime != 0l) && (submittedTime < to)) {
            return Status.SUBMITTED;
        }

        if ((startedTime != 0l) && (startedTime < to)) {
            return Status.STARTED;
        }

        if ((pendingTime != 0l) && (pendingTime < to)) {
            return Status.PENDING;
        }

        return null;
    }

    /**
     * Entries are added in ascending key order, and the LinkedHashMap keeps that order in the
     * output.
     */
    public Result getResult() {
        Result result = new QueryResult(null, new LinkedHashMap<String, Map<String, Object>>());
        Iterator<Long> bucketKeyIterator;
        if (buckets != null && !buckets.isEmpty()) {
            bucketKeyIterator = buckets.keySet().iterator();
        } else {
            return result;
        }

        Long bucketKey = bucketKeyIterator.next();
        Long nextKey;

        // Every key is below bucketsTill by construction, so the loop ends once nextKey becomes
        // bucketsTill after the last bucket.
        while (bucketKey < bucketsTill) {

            // Each bucket ends one millisecond before the next start. The last one ends at
            // bucketsTill minus one: keys 0 and 1000 with till 1500 give ends 999 and 1499.
            nextKey = (bucketKeyIterator.hasNext()) ? bucketKeyIterator.next() : bucketsTill;

            result.getResult().put(
                    bucketKey + "",
                    getResultBucket(buckets.get(bucketKey), bucketKey, (nextKey - 1))
            );

            bucketKey = nextKey;
        }

        return result;
    }

    /**
     * Produces start, end and one count per status name. entry must be non-null, which holds for
     * every key that initBuckets created.
     */
    protected static Map<String, Object> getResultBucket(BucketCell entry, long rangeStart, long rangeEnd) {
        Map<String, Object> stats = new HashMap<String, Object>();
        stats.put("start", rangeStart);
        stats.put("end", rangeEnd);

        for (Status status : Status.values()) {
            // SKIPPED has no counter in BucketCell, so it is left out of the output.
            if (Status.SKIPPED.equals(status)) {
                continue;
            }
            // Passing the name back into getCount is safe from valueOf errors here, because the
            // names come from Status.values().
            stats.put(status.name(), entry.getCount(status.name()));
        }

        return stats;
    }

    /**
     * Counters per status for one bucket; statuses without a case are ignored by add and read as
     * 0.
     */
    protected class BucketCell {
        private int pending = 0;
        private int started = 0;
        private int submitted = 0;
        private int running = 0;
        private int successful = 0;
        private int stopped = 0;
        private int failed = 0;

        public void add(Status status) {
            switch (status) {
                case PENDING:
                    ++pending;
                    break;
                case STARTED:
                    ++started;
                    break;
                case SUBMITTED:
                    ++submitted;
                    break;
                case RUNNING:
                    ++running;
                    break;
                case SUCCESSFUL:
                    ++successful;
                    break;
                case STOPPED:
                    ++stopped;
                    break;
                case FAILED:
                    ++failed;
                    break;
            }
        }

        /**
         * Status.valueOf throws for any name that is not a Status constant, so only enum names may
         * be passed.
         */
        public int getCount(String status) {
            switch (Status.valueOf(status)) {
                case PENDING:
                    return pending;
                case STARTED:
                    return started;
                case SUBMITTED:
                    return submitted;
                case RUNNING:
                    return running;
                case SUCCESSFUL:
                    return successful;
                case STOPPED:
                    return stopped;
                case FAILED:
                    return failed;
                default:
                    return 0;
            }
        }
    }
}
