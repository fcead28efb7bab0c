/*
 * Builds application sparkline data: the number of processes active in each time bucket over a
 * window, taken from two Elasticsearch date histograms. loadSparklineAppData narrows the passed
 * query to processes that overlap the window, and it changes that query object in place. It then
 * buckets the processes by start time and by finish time and hands both bucket maps to
 * buildRatesMap, which keeps a running count. transformRatesResult turns the sorted counts into
 * start/end/count entries, cut off at the window end.
 */
package driven.common.datamodel.render;

import driven.common.es.client.core.ESScopeClient;
import driven.common.es.query.ScopeQuery;
import driven.common.es.query.scope.ScopeQueryParameters;
import driven.common.es.response.query.QueryResult;
import static driven.management.schema.ProcessSchema.Process;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogram;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramBuilder;

public class SparklineAppData {

  /**
   * Returns an empty map when since is after till or when the finished-time histogram has no
   * buckets; otherwise it returns range_start, range_end, rates and app_total. userOffset is in
   * milliseconds and moves bucket boundaries by its negated value.
   */
  protected static Map<String, Object> loadSparklineAppData(ScopeQueryParameters query, String intervalKey, long userOffset, ESScopeClient client) {
    Long from = StringUtils.isNotBlank(query.getParams().getFirst("since")) ?
        query.getSinceDate().getMillis() : null;
    Long to = StringUtils.isNotBlank(query.getParams().getFirst("till")) ?
        query.getTillDate().getMillis() : null;

    // Set window to three years by default
    if (from == null) {
      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.YEAR, -3);
      from = cal.getTimeInMillis();
    }

    // Only an explicit till can be earlier than from, so this check runs before till defaults to
    // now.
    if (to != null && from > to) {
      return new HashMap<>();
    }
    to = to == null ? System.currentTimeMillis() : to;

    // Keeps processes that started by the window end and that either finished inside [from, to),
    // finished at or after to, or have no finish time, so anything that could be running in the
    // window is counted.
    FilterBuilder timeRangeFilters = FilterBuilders.andFilter(
        FilterBuilders.andFilter(
            FilterBuilders.rangeFilter(Process.startTime).lte(to)
        ),
        FilterBuilders.orFilter(
            FilterBuilders.rangeFilter(Process.finishedTime).from(from).to(to).
                includeLower(true).includeUpper(false),
            FilterBuilders.rangeFilter(Process.finishedTime).gte(to),
            FilterBuilders.missingFilter(Process.finishedTime)
        )
    );

    query.addBaseFilter(timeRangeFilters);
    Map<String, AbstractAggregationBuilder> timeAggs = new HashMap<>();
    // Both histograms share the interval and the offset so their bucket keys coincide, which
    // buildRatesMap depends on when it looks up started counts by finished-bucket key. For "1w"
    // the offset moves back one more day, so a userOffset of 3600000 gives -90000000ms.
    timeAggs.put(Process.startTime,
        AggregationBuilders.dateHistogram(Process.startTime).field(Process.startTime)
            .interval(new DateHistogram.Interval(intervalKey))
              .offset(String.valueOf(-userOffset -
                  ("1w".equals(intervalKey) ? TimeUnit.DAYS.toMillis(1L) : 0)) + "ms"));
    // minDocCount 0 with extended bounds [from, to - 1] makes this histogram emit every bucket in
    // the window, empty ones included, so it supplies the full key sequence for the sparkline.
    timeAggs.put(Process.finishedTime,
        AggregationBuilders.dateHistogram(Process.finishedTime).field(Process.finishedTime)
            .interval(new DateHistogram.Interval(intervalKey)).minDocCount(0L)
                .extendedBounds(from, to - 1)
                    .offset(String.valueOf(-userOffset -
                        ("1w".equals(intervalKey) ? TimeUnit.DAYS.toMillis(1L) : 0)) + "ms"));

    Map<String, QueryResult> ratesResult = ScopeQuery.executeListQueryFromQueryParamsWithAggregates(client, query, timeAggs);
    Map<String, Map<String, Object>> finishedTimes = (Map<String, Map<String, Object>>)
        ratesResult.get(Process.finishedTime).getResult();

    Map<String, Object> result = new HashMap<>();
    // Without finished-time buckets there are no keys to report, and this return also keeps
    // buildRatesMap and transformRatesResult from reading a first key that does not exist.
    if (finishedTimes.isEmpty()) {
      return result;
    }

    result.put("range_start", from);
    result.put("range_end", to);
    result.put("rates", transformRatesResult(buildRatesMap(
        (Map<String, Map<String, Object>>) ratesResult.get(Process.startTime).getResult(),
        finishedTimes
    ), to));
    // app_total is the total hit count of the main list query, read under the default result key.
    result.put("app_total", ratesResult.get("*DEFAULT_RESULT*").getTotalSize());
    return result;
  }

  /**
   * Each entry runs from its key to one less than the next key, and the last entry ends at to - 1;
   * a key at or beyond to stops the walk. For example, keys 1000, 2000, 3000 with to 3500 give
   * [1000,1999], [2000,2999], [3000,3499]. The map must hold at least one key.
   */
  private static List<Map<String, Object>> transformRatesResult(SortedMap<String, Object> appRates, Long to) {
    List<Map<String, Object>> result = new ArrayList<>();
    Iterator<String> rateKeyIterator = appRates.keySet().iterator();
    String rateKey = rateKeyIterator.next();
    while (rateKey != null && Long.valueOf(rateKey) < to) {
      Long start = Long.valueOf(rateKey);
      Map<String, Object> entry = new HashMap<>();
      entry.put("start", start);
      entry.put("count", appRates.get(rateKey));
      rateKey = rateKeyIterator.hasNext() ? rateKeyIterator.next() : null;
      entry.put("end", (rateKey != null ? Long.valueOf(rateKey) : to) - 1);
      result.add(entry);
    }
    return result;
  }

  /**
   * For each finished-time bucket, in key order, reports the processes running at its start plus
   * those started in it, and carries forward the count still running at its end. Start buckets at
   * or before the first finished bucket (compared as strings) are folded into that first bucket so
   * that earlier starts still count.
   */
  protected static SortedMap<String, Object> buildRatesMap(Map<String, Map<String, Object> > startTimes,
                                                         Map<String, Map<String, Object> > finishedTimes) {
    Map<String, Object> started = new HashMap<>();
    Map<String, Object> bucketEndRunningApps = new HashMap<>();
    SortedMap<String, Object> result = new TreeMap<>();

    //set started result per time buckets to be at finish times buckets
    Set<String> sortedFinishedKeys = new TreeSet<>();
    sortedFinishedKeys.addAll(finishedTimes.keySet());
    String from = sortedFinishedKeys.iterator().next();

    for (String startTimeBucket: startTimes.keySet()) {
      Long appCount = (Long)startTimes.get(startTimeBucket).get("count");
      if (startTimeBucket.compareTo(from) > 0) {
        started.put(startTimeBucket, appCount);
      } else {
        started.put(from, (started.get(from) == null) ?
            appCount : appCount.longValue() + (Long) started.get(from));
      }
    }
    //sum finish times to started times and subtract from current running number,
    //put results in bucket end times
    String prevBucketKeyString = null;
    // Example: started {A:3, B:2} and finished {A:1, B:2} give A = 0 + 3 = 3 with 2 running at its
    // end, then B = 2 + 2 = 4 with 2 - 2 + 2 = 2 running. On the first pass the previous key is
    // null, so the lookup yields 0.
    for (String bucketKeyString: sortedFinishedKeys) {
      Long finishedAppCounts = (Long) finishedTimes.get(bucketKeyString).get("count");
      long nowStarted = (started.get(bucketKeyString) != null) ?
          (Long) started.get(bucketKeyString) : 0L;
      long prevRunning = (bucketEndRunningApps.get(prevBucketKeyString) != null) ?
          (Long) bucketEndRunningApps.get(prevBucketKeyString) : 0L;
      result.put(bucketKeyString, prevRunning + nowStarted);
      bucketEndRunningApps.put(bucketKeyString, prevRunning - finishedAppCounts + nowStarted);
      // A negative running count is only printed to standard output; the value is kept unchanged
      // and carried into the next bucket.
      if ((Long)bucketEndRunningApps.get(bucketKeyString) < 0L) {
        System.out.println("running count " + bucketEndRunningApps.get(bucketKeyString));
      }
      prevBucketKeyString = bucketKeyString;
    }
    return result;
  }
}
