/*
 * Counts, for each time bucket between bucketsSince and bucketsTill, how many processes were alive
 * during it, and reports the counts as a sparkline series together with the number of processes
 * counted. populateBuckets lazily builds zero-filled buckets, then increments every bucket that a
 * process's pending-to-finished span overlaps. Repeated calls add to the same counts. getResult
 * reads buckets and appTotal, so populateBuckets must run before it.
 */
package driven.common.datamodel.render.analytic;

import static driven.management.schema.ProcessSchema.Process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.ws.rs.core.MultivaluedMap;

import org.joda.time.MutableDateTime;

public class SparklineAnalytic extends TimeIntervalBucketer {

    /**
     * Bucket start in millis mapped to the number of processes active in that bucket; it stays
     * null until the first populateBuckets call.
     */
    protected TreeMap<Long, Long> buckets = null;
    /**
     * Number of processes that overlapped the range at all, each counted once however many buckets
     * it spans.
     */
    protected long appTotal = 0;

    public SparklineAnalytic(MultivaluedMap<String, String> params, long userTimezoneOffset, int weekStartsOnDay) {
        super(params, userTimezoneOffset, weekStartsOnDay);
    }

    protected void initBuckets() {
        buckets = new TreeMap<Long, Long>();
        MutableDateTime bucketStart = null;
        for (long millis = bucketsSince; millis < bucketsTill; ) {
            buckets.put(millis, 0l);
            if ("1M".equals(bucketSize)) {
                if (bucketStart == null) {
                    bucketStart = new MutableDateTime(bucketsSince);
                }
                // Month buckets advance by calendar month from bucketsSince; other sizes add a
                // fixed width.
                bucketStart.addMonths(1);
                millis = bucketStart.getMillis();
            } else {
                millis += bucketSizes.get(bucketSize);
            }
        }
    }

    public void populateBuckets(Collection<Map<String, Object>> values) {
        if (buckets == null) initBuckets();

        for (Map<String, Object> val : values) {
            long from = ((Number) val.get(Process.pendingTime)).longValue() > bucketsSince ?
                    ((Number) val.get(Process.pendingTime)).longValue() : bucketsSince;
            // Clamping and skipping follow the same rules as the runtime stats bucketing: pending
            // before the range counts from bucketsSince, and zero finishedTime becomes now and is
            // written back.
            if (from > bucketsTill) {
                continue;
            }

            long to;
            if (((Number) val.get(Process.finishedTime)).longValue() != 0l) {
                to = ((Number) val.get(Process.finishedTime)).longValue();
            } else {
                to = System.currentTimeMillis();
                val.put(Process.finishedTime, to);
            }
            if (to < bucketsSince) {
                continue;
            }

            ++appTotal;
            // count the process in every bucket it spans
            Long bucketStart = buckets.floorKey(from);
            Long nextBucketKey;
            // With buckets 0, 100 and 200 and a span from 50 to 150, buckets 0 and 100 are
            // incremented. The next start is then 200, which is not below 150, so counting stops.
            do {
                nextBucketKey = buckets.ceilingKey(bucketStart + 1);
                if (nextBucketKey == null) {
                    nextBucketKey = bucketsTill;
                }
                if (buckets.get(bucketStart) != null) {
                    buckets.put(bucketStart, buckets.get(bucketStart) + 1);
                }
                bucketStart = nextBucketKey;
            } while ((bucketStart < to) && (bucketStart < bucketsTill));
        }
    }

    public Map<String, Object> getResult() {

        Map<String, Object> result = new HashMap<String, Object>();
        result.put("range_start", bucketsSince);
        result.put("range_end", bucketsTill);
        result.put("rates", transformRatesResult(buckets, bucketsTill));
        result.put("app_total", appTotal);
        return result;
    }

    /**
     * Emits one entry per bucket, in ascending order, with start, count and an inclusive end one
     * millisecond before the next start, or before `to` for the last bucket; it needs at least one
     * bucket.
     */
    private static List<Map<String, Object>> transformRatesResult(final SortedMap<Long, Long> appRates, final Long to) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        Iterator<Long> rateKeyIterator = appRates.keySet().iterator();
        Long rateKey = rateKeyIterator.next();
        while (rateKey != null) {
            Map<String, Object> entry = new HashMap<String, Object>();
            entry.put("start", rateKey);
            entry.put("count", appRates.get(rateKey));
            rateKey = rateKeyIterator.hasNext() ? rateKeyIterator.next() : null;
            entry.put("end", (rateKey != null ? rateKey : to) - 1);
            result.add(entry);
        }
        return result;
    }
}
