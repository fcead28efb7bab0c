/*
 * Turns a query result of process records into runtime statistics, both for the whole time range
 * and for each time bucket inside it. execute checks that the needed fields were requested and
 * lays out empty buckets from bucketsSince to bucketsTill. It then files each process into every
 * bucket that its pending-to-finished span touches. Last, it computes summary stats over all
 * processes and per-bucket stats, both through the shared getStatsMap. The buckets map and
 * summaryStats are instance state filled by execute, so getSummaryStats returns an empty map until
 * execute has run.
 */
package driven.common.datamodel.render.analytic;

import driven.DrivenException;
import driven.common.cascading.Status;
import driven.common.es.response.Result;
import driven.common.es.response.query.QueryResult;
import driven.common.util.AccumulatingDoubleStats;
import driven.common.util.AccumulatingLongStats;
import static driven.management.schema.ProcessSchema.Process;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.ws.rs.core.MultivaluedMap;

public class RuntimeStatsIntervalAnalytic extends TimeIntervalBucketer {

    /**
     * Query result whose getResult is read in execute as a map of process records; its query is
     * reused for the per-bucket result.
     */
    protected final QueryResult inputResult;

    static final String PENDING_TO_RUNNING_FIELD = "pendingTime:runTime";
    static final String RUNNING_TO_FINISHED_FIELD = "runTime:finishedTime";

    /**
     * Bucket start in millis mapped to the process records whose span overlaps that bucket; the
     * TreeMap order lets floorEntry and ceilingKey find the enclosing and next bucket.
     */
    protected TreeMap<Long, Set<Map<String, Object>>> buckets = new TreeMap<Long, Set<Map<String, Object>>>();

    /**
     * Filled by populateSummary with the getStatsMap output for the whole range.
     */
    private Map<String, Object> summaryStats = new HashMap<String, Object>();


    public static String[] resolveStatusTimeScopeResultFields() {
        return new String[]{
                Process.id,
                Process.status,
                Process.pendingTime,
                Process.startTime,
                Process.submitTime,
                Process.runTime,
                Process.finishedTime
        };
    }

    public RuntimeStatsIntervalAnalytic(MultivaluedMap<String, String> params, QueryResult result, long timezoneOffset, int weekStartsOnDay) {
        super(params, timezoneOffset, weekStartsOnDay);
        this.inputResult = result;
    }

    public Map<String, Object> getSummaryStats() {
        return summaryStats;
    }

    /**
     * Uses the first supported bucket size as the base interval, or an empty string when none is
     * supported.
     */
    public String getBaseInterval() {
        List<String> supportedBucketSizes = getSupportedBucketSizes();
        return supportedBucketSizes.isEmpty() ? "" : supportedBucketSizes.get(0);
    }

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
                Process.finishedTime
        };
    }

    /**
     * Fails fast with a DrivenException unless pendingTime, finishedTime, duration and status were
     * all requested, since bucketing and getStatsMap read those values from every record.
     */
    protected void checkFields() {
        String[] resultFields = params.getResultFields();
        Set fieldSet = new TreeSet<String>(Arrays.asList(resultFields));
        if (!(fieldSet.contains(Process.pendingTime) &&
                fieldSet.contains(Process.finishedTime) &&
                fieldSet.contains(Process.duration) &&
                fieldSet.contains(Process.status))) {
            throw new DrivenException("runtime stats API requires 'pendingTime', 'finishedTime', 'duration', 'status' attributes.");
        }
    }

    /**
     * Creates one empty, pending-time-ordered set per bucket start in [bucketsSince, bucketsTill);
     * the last bucket may start just before bucketsTill and is closed at bucketsTill when results
     * are built.
     */
    protected void initBuckets(long bucketsSince, long bucketsTill) {
        Calendar calendar = Calendar.getInstance();
        // Month buckets step by calendar month because months differ in length, so the calendar
        // only needs seeding in that case.
        if ("1M".equals(bucketSize)) {
            calendar.setTimeInMillis(bucketsSince);
        }
        for (long millis = bucketsSince; millis < bucketsTill; ) {
            // each bucket keeps its processes ordered by pending time
            buckets.put(millis, new TreeSet<Map<String, Object>>(new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                    // Processes with the same pending time are ordered by id, so the set keeps
                    // each of them.
                    int byPending = Long.compare(((Number) o1.get(Process.pendingTime)).longValue(), ((Number) o2.get(Process.pendingTime)).longValue());
                    if (byPending != 0) {
                        return byPending;
                    }
                    return String.valueOf(o1.get(Process.id)).compareTo(String.valueOf(o2.get(Process.id)));
                }
            }));
            if ("1M".equals(bucketSize)) {
                calendar.add(Calendar.MONTH, 1);
                millis = calendar.getTimeInMillis();
            } else {
                // Fixed-size buckets advance by the millisecond width looked up for bucketSize.
                millis += bucketSizes.get(bucketSize);
            }
        }
    }

    /**
     * Adds each process to every bucket from the one containing its clamped start up to the one
     * containing its finish; a record may land in several buckets.
     */
    protected void populateBuckets(Collection<Map<String, Object>> values, long bucketsSince, long bucketsTill) {

        for (Map<String, Object> val : values) {
            // Processes that went pending before the range are treated as starting at
            // bucketsSince, so they still count from the first bucket.
            Long from = ((Number) val.get(Process.pendingTime)).longValue() > bucketsSince ?
                    ((Number) val.get(Process.pendingTime)).longValue() : bucketsSince;
            if (from.compareTo(bucketsTill) > 0) {
                continue;

            }
            Long to;
            // A finishedTime of zero marks a process that has not finished; it is treated as
            // running until now, and that time is written back into the record, so the input map
            // is changed.
            if (((Number) val.get(Process.finishedTime)).longValue() != 0l) {
                to = ((Number) val.get(Process.finishedTime)).longValue();
            } else {
                to = System.currentTimeMillis();
                val.put(Process.finishedTime, to);
            }
            // Processes that finished before the range starts touch no bucket and are skipped.
            if (to < bucketsSince) {
                continue;
            }

            // With buckets 0, 100, 200 and a process spanning 150 to 250: floorEntry(150) adds it
            // to bucket 100, ceilingKey(151) gives 200, which is below 250, so it is also added to
            // bucket 200. ceilingKey(201) is null, so from becomes 250 and the loop ends. The
            // do-while always adds at least once, even when from equals to.
            do {
                buckets.floorEntry(from).getValue().add(val);
                from = buckets.ceilingKey(from + 1);
                if (from == null) {
                    from = to;
                }
            } while (from < to);
        }
    }

    protected void populateSummary(Collection<Map<String, Object>> values, long since, long till) {
        summaryStats.putAll(getStatsMap(values, since, till));
    }

    /**
     * Order matters: fields are checked before any work, and buckets must exist before
     * populateBuckets looks them up with floorEntry.
     */
    public Result execute() {
        checkFields();
        initBuckets(bucketsSince, bucketsTill);

        Collection<Map<String, Object>> values = ((Map<String, Map<String, Object>>) this.inputResult.getResult()).values();
        populateBuckets(values, bucketsSince, bucketsTill);
        populateSummary(values, bucketsSince, bucketsTill);
        return makeTimeIntervalResult();
    }

    /**
     * Builds one stats entry per bucket, keyed by the bucket start as a string, with each bucket
     * ending one millisecond before the next start. For example, buckets 0, 100 and 200 with
     * bucketsTill 300 give the ranges 0–99, 100–199 and 200–299.
     */
    protected Result makeTimeIntervalResult() {
        Result newResult = new QueryResult(this.inputResult.getQuery(), new LinkedHashMap<String, Map<String, Object>>());
        Iterator<Long> bucketKeyIterator = buckets.keySet().iterator();

        // Assumes initBuckets created at least one bucket; next() on an empty key set throws
        // NoSuchElementException.
        Long bucketKey = bucketKeyIterator.next();
        Long nextKey;

        while (bucketKey < bucketsTill) {

            nextKey = (bucketKeyIterator.hasNext()) ? bucketKeyIterator.next() : bucketsTill;

            newResult.getResult().put(
                    bucketKey + "",
                    getStatsMap(buckets.get(bucketKey), bucketKey, (nextKey - 1))
            );

            bucketKey = nextKey;
        }

        return newResult;
    }

    /**
     * Always stores metric, even when it is null, but adds stddev, min and max only when they are
     * non-null, so ratio metrics carry just the metric.
     */
    public static Map<String, Object> makeMetricStatsMap(Double metric, Double stddev, Number min, Number max) {
        Map<String, Object> metricsMap = new HashMap<String, Object>();
        metricsMap.put("metric", metric);
        if (stddev != null) {
            metricsMap.put("stddev", stddev);
        }
        if (min != null) {
            metricsMap.put("min", min);
        }
        if (max != null) {
            metricsMap.put("max", max);
        }
        return metricsMap;
    }

    /**
     * The three arrays are parallel: index i of keys, labels and format together describe one
     * metric, so they must be edited in step.
     */
    public List<Map<String, String>> getMetrics() {
        String[] keys = {"totalDuration", "pendingDuration", "runningDuration", "periodicity", "stopRatio", "failedRatio", Process.effectiveParallelism, "totalCount"};
        String[] labels = {"Mean Total Duration", "Mean Pending Duration", "Mean Running Duration", "Mean Periodicity", "Stop Ratio", "Failed Ratio", "Mean Effective Parallelism", "Total Count"};
        String[] format = {"milliseconds", "milliseconds", "milliseconds", "milliseconds", "ratio", "ratio", "metric", "raw"};

        List<Map<String, String>> result = new ArrayList<Map<String, String>>(keys.length);
        for (int i = 0; i < keys.length; i++) {
            Map<String, String> entry = new HashMap<String, String>(2);
            entry.put("key", keys[i]);
            entry.put("display", labels[i]);
            entry.put("format", format[i]);
            result.add(entry);
        }
        return result;

    }

    /**
     * Computes counts, duration statistics, periodicity, stop and failure ratios and mean
     * effective parallelism for one collection of process records over one labelled range.
     */
    public static Map<String, Object> getStatsMap(Collection<Map<String, Object>> entries, long rangeStart, long rangeEnd) {
        Map<String, Object> stats = new HashMap<String, Object>();
        stats.put("start", rangeStart);
        stats.put("end", rangeEnd);
        stats.put("totalCount", entries.size());

        // An empty collection gets the same all-null placeholder map under every metric key, so
        // ratios are never computed as 0/0.
        if (entries.isEmpty()) {
            Map<String, Object> metricsMap = new HashMap<String, Object>();
            Map<String, Object> placeholders = makeMetricStatsMap(null, null, null, null);
            metricsMap.put("totalDuration", placeholders);
            metricsMap.put("pendingDuration", placeholders);
            metricsMap.put("runningDuration", placeholders);
            metricsMap.put("periodicity", placeholders);
            metricsMap.put("stopRatio", placeholders);
            metricsMap.put("failedRatio", placeholders);
            metricsMap.put(Process.effectiveParallelism, placeholders);
            metricsMap.put("totalCount", entries.size());
            stats.put("metrics", metricsMap);
            return stats;
        }

        AccumulatingLongStats duration = new AccumulatingLongStats();
        AccumulatingLongStats pendingDuration = new AccumulatingLongStats();
        AccumulatingLongStats runningDuration = new AccumulatingLongStats();
        AccumulatingLongStats periodicity = new AccumulatingLongStats();
        AccumulatingDoubleStats effectiveParallelism = new AccumulatingDoubleStats();

        int failedCount = 0;
        int stoppedCount = 0;

        // The value -1 means no previous record yet. Periodicity follows the iteration order of
        // entries; for example, pending times 100, 160 and 300 give gaps of 60 and 140.
        long prevPendingTime = -1;
        for (Map<String, Object> val : entries) {
            // periodicity is the gap between consecutive pending times
            if (prevPendingTime != -1) {
                // Here pendingTime is cast to Long rather than Number, so records must hold it as
                // a Long.
                periodicity.processEntry(((Long) val.get(Process.pendingTime)) - prevPendingTime);
            }
            prevPendingTime = ((Long) val.get(Process.pendingTime));

            // Null or zero durations are left out of the averages rather than counted as
            // zero-length.
            if (val.get(PENDING_TO_RUNNING_FIELD) != null &&
                    ((Number) val.get(PENDING_TO_RUNNING_FIELD)).longValue() != 0l) {
                pendingDuration.processEntry(((Number) val.get(PENDING_TO_RUNNING_FIELD)).longValue());
            }

            if (val.get(RUNNING_TO_FINISHED_FIELD) != null &&
                    ((Number) val.get(RUNNING_TO_FINISHED_FIELD)).longValue() != 0l) {
                runningDuration.processEntry(((Number) val.get(RUNNING_TO_FINISHED_FIELD)).longValue());
            }

            // Effective parallelism is only averaged when it holds a number; any other value is
            // ignored.
            if(val.get(Process.effectiveParallelism) != null && Number.class.isAssignableFrom(val.get(Process.effectiveParallelism).getClass())) {
                effectiveParallelism.processEntry(((Number) val.get(Process.effectiveParallelism)).doubleValue());
            }

            if(val.get(Process.duration) != null && ((Number) val.get(Process.duration)).longValue() !=0 ) {
                duration.processEntry(((Number) val.get(Process.duration)).longValue());
            }

            if (Status.FAILED.name().equals(val.get(Process.status))) {
                failedCount++;
            }
            if (Status.STOPPED.name().equals(val.get(Process.status))) {
                stoppedCount++;
            }
        }

        Map<String, Object> metricsMap = new HashMap<String, Object>();
        metricsMap.put("totalDuration", makeMetricStatsMap(duration.getAvg(), duration.getStdDev(), duration.getMin(), duration.getMax()));
        metricsMap.put("pendingDuration", makeMetricStatsMap(pendingDuration.getAvg(), pendingDuration.getStdDev(), pendingDuration.getMin(), pendingDuration.getMax()));
        metricsMap.put("runningDuration", makeMetricStatsMap(runningDuration.getAvg(), runningDuration.getStdDev(), runningDuration.getMin(), runningDuration.getMax()));
        metricsMap.put("periodicity", makeMetricStatsMap(periodicity.getAvg(), periodicity.getStdDev(), periodicity.getMin(), periodicity.getMax()));
        // Ratios divide by every entry, not just finished ones; 1 stopped out of 4 entries gives
        // 0.25.
        metricsMap.put("stopRatio", makeMetricStatsMap(((double) stoppedCount) / entries.size(), null, null, null));
        metricsMap.put("failedRatio", makeMetricStatsMap(((double) failedCount) / entries.size(), null, null, null));
        metricsMap.put(Process.effectiveParallelism, makeMetricStatsMap(effectiveParallelism.getAvg(), effectiveParallelism.getStdDev(), effectiveParallelism.getMin(), effectiveParallelism.getMax()));
        metricsMap.put("totalCount", entries.size());
        stats.put("metrics", metricsMap);

        return stats;
    }
}
