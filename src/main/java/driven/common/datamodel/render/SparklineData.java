/*
 * Computes, for each parent process, how many of its slice processes were running at evenly spaced
 * points in a time window, for sparkline charts. Callers either pass status documents, whose
 * RUNNING entries supply the parent ids, or pass the ids directly; the window and the bucket count
 * come from optional numeric strings with defaults. For each parent, loadRunRates runs one
 * Elasticsearch query with start-time and finish-time histograms broken down by parent id.
 * buildRatesByAppIdMap folds those into a running count per point, and transformSliceRatesResult
 * reshapes all parents into lists of string pairs.
 */
package driven.common.datamodel.render;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import driven.common.cascading.Status;
import driven.common.es.client.core.ESScopeClient;
import driven.common.es.query.ScopeQuery;
import driven.common.es.query.scope.ScopeQueryParameters;
import driven.common.es.response.query.QueryResult;
import driven.common.util.MultivaluedHashMap;
import driven.common.util.StringUtil;
import driven.management.meta.ProcessType;
import static driven.management.schema.ChildSchema.ProcessChild;
import static driven.management.schema.ProcessSchema.Process;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.histogram.HistogramBuilder;
import org.joda.time.DateTime;
import org.joda.time.Interval;

public class SparklineData {

  private static final String COUNT = "count";

  /**
   * Status is compared without regard to case; documents in any other state contribute no id, so a
   * collection with no running entries yields an empty map.
   */
  static Map<String, Object> loadSparklineData(Collection<Map<String, Object>> statusDocs, ProcessType processType,
                                               String sparklineFrom, String sparklineTo, String sparklineBucketNum,
                                               ESScopeClient client) {
    Set<String> parentIds = Sets.newHashSet();
    for (Map<String, Object> statusDoc : statusDocs) {
      if (Status.RUNNING.name().equalsIgnoreCase((String) statusDoc.get(Process.status))) {
        parentIds.add((String) statusDoc.get(Process.id));
      }
    }
    return loadSparklineDataForParentIds(parentIds, processType, sparklineFrom, sparklineTo, sparklineBucketNum, client);
  }

  /**
   * By default the window runs from 20 minutes before now to now with 20 buckets. Each parent is
   * queried separately, so cost grows with the number of ids. Joda's Interval rejects an end
   * before its start, so a sparklineTo earlier than sparklineFrom throws.
   */
  public static Map<String, Object> loadSparklineDataForParentIds(Collection<String> parentIds, ProcessType processType,
                                                                  String sparklineFrom, String sparklineTo, String sparklineBucketNum,
                                                                  ESScopeClient client) {
    if (parentIds == null || parentIds.size() == 0) {
      return Maps.newHashMap();
    }

    DateTime now = DateTime.now();
    long from = getLongOrDefault(sparklineFrom, now.minusMinutes(20).getMillis());
    long to = getLongOrDefault(sparklineTo, now.getMillis());
    Long bucketsCount = getLongOrDefault(sparklineBucketNum, 20L);
    Interval interval = new Interval(from, to);

    Map<String, Map<String, Object>> sliceRatesPerParent = Maps.newHashMap();
    for (String parentId : parentIds) {
      Map<String, Object> sliceRates =
          loadRunRates(parentId, processType, interval, bucketsCount, ProcessType.slice, client);
      sliceRatesPerParent.put(parentId, sliceRates);
    }

    return transformSliceRatesResult(sliceRatesPerParent);
  }

  private static Map<String, Object> loadRunRates(String parentID,
                                                  ProcessType parentType,
                                                  Interval interval,
                                                  Long bucketsCount,
                                                  ProcessType type,
                                                  ESScopeClient client) {

    if (StringUtil.isEmpty(parentID)) {
      return Maps.newHashMap();
    }

    // The window is split into bucketsCount - 1 steps so the points include both ends; a 20-minute
    // window (1,200,000 ms) with 20 buckets gives 1,200,000 / 19 = 63,157 ms. Both max calls keep
    // the divisor and the step at least 1, even for a bucket count of 0 or 1.
    long queryInterval = Math.max(1L, (interval.getEndMillis() - interval.getStartMillis()) / Math.max(1L, bucketsCount - 1));
    // Aligning from down to a multiple of the step makes it equal a histogram bucket key, because
    // histogram keys here are multiples of the interval; buildRatesByAppIdMap then looks up keys
    // from from onward in steps of the interval.
    long from = interval.getStartMillis() - (interval.getStartMillis() % queryInterval);
    long to = interval.getEndMillis();

    MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<>();
    queryParams.add("type", type.name());
    queryParams.put("parent-id", Collections.singletonList(parentID));
    // Only the aggregation results of this query are read below.
    queryParams.add("limit", "0");

    // Selects slices with a real start time (not 0) at or before the window end that either
    // finished within [from, to] or have finished time 0 and RUNNING status, so slices that are
    // still running are counted.
    FilterBuilder timeRangeFilters = FilterBuilders.andFilter(
        FilterBuilders.andFilter(
            FilterBuilders.rangeFilter(Process.startTime).lte(to),
            FilterBuilders.notFilter(FilterBuilders.termFilter(Process.startTime, 0L))
        ),
        FilterBuilders.orFilter(
            FilterBuilders.rangeFilter(Process.finishedTime).from(from).to(to).
                includeLower(true),
            FilterBuilders.andFilter(
                FilterBuilders.termFilter(Process.finishedTime, 0L),
                FilterBuilders.termFilter(Process.status, Status.RUNNING.name())
                )
        )
    );

    ScopeQueryParameters query = new ScopeQueryParameters(queryParams);
    query.addBaseFilter(timeRangeFilters);

    Map<String, AbstractAggregationBuilder> timeAggregations = Maps.newHashMap();
    // Each histogram bucket descends into the nested parents list, keeps only parents of
    // parentType and counts per parent id, so a bucket's result is keyed by the parentType name
    // and then by parent id.
    timeAggregations.put(Process.startTime,
        AggregationBuilders.histogram(Process.startTime).field(Process.startTime)
            .interval(queryInterval)
            .subAggregation(AggregationBuilders.nested(ProcessChild.parents).path(ProcessChild.parents)
                .subAggregation(AggregationBuilders.filter("parent_type")
                    .filter(FilterBuilders.termFilter(ProcessChild.parentsType.typeFull, parentType.name()))
                    .subAggregation(AggregationBuilders.terms(parentType.name())
                        .field(ProcessChild.parentsType.idFull)))));
    timeAggregations.put(Process.finishedTime,
        AggregationBuilders.histogram(Process.finishedTime).field(Process.finishedTime)
            .interval(queryInterval)
            .subAggregation(AggregationBuilders.nested(ProcessChild.parents).path(ProcessChild.parents)
                .subAggregation(AggregationBuilders.filter("parent_type")
                    .filter(FilterBuilders.termFilter(ProcessChild.parentsType.typeFull, parentType.name()))
                    .subAggregation(AggregationBuilders.terms(parentType.name())
                        .field(ProcessChild.parentsType.idFull)))));


    Map<String, QueryResult> ratesResult =
        ScopeQuery.executeListQueryFromQueryParamsWithAggregates(client, query, timeAggregations);
    return buildRatesByAppIdMap(parentID, parentType, from, to, queryInterval,
        (Map<String, Map<String, Object>>) ratesResult.get(Process.startTime).getResult(),
        (Map<String, Map<String, Object>>) ratesResult.get(Process.finishedTime).getResult());
  }

  /**
   * Returns a sorted map from bucket key string to running-slice count for one parent, with one
   * point per step from from to to inclusive. Each point is the previous point's count, minus
   * slices that finished in the previous bucket, plus slices that started in this one.
   */
  private static Map<String, Object> buildRatesByAppIdMap(String parentID,
                                                          ProcessType parentType,
                                                          Long from,
                                                          Long to,
                                                          Long interval,
                                                          Map<String, Map<String, Object>> startTimes,
                                                          Map<String, Map<String, Object>> finishedTimes) {

    Map<String, Map<String, Object>> result = Maps.newHashMap();
    result.put(parentID, Maps.<String, Object>newTreeMap());

    String fromKey = String.valueOf(from);
    for (String startTimeBucket: startTimes.keySet()) {
      Map<String, Map<String, Object>> byParentCounts = (Map<String, Map<String, Object>>) startTimes.get(startTimeBucket).get(parentType.name());
      // Start buckets at or before from (compared as strings) are summed into from, so slices that
      // started earlier are part of the first point.
      if (startTimeBucket.compareTo(fromKey) > 0) {
        Map<String, Object> times = result.get(parentID);
        times.put(startTimeBucket, byParentCounts.get(parentID).get(COUNT));
      } else {
        Map<String, Object> times = result.get(parentID);
        if (times.get(fromKey) == null) {
          times.put(fromKey, byParentCounts.get(parentID).get(COUNT));
        } else {
          long sum = (Long) byParentCounts.get(parentID).get(COUNT) + (Long) times.get(fromKey);
          times.put(fromKey, sum);
        }
      }
    }

    //sum finish times to started times and subtract from current running number,
    //put results in bucket end times
    long prevBucketKey, bucketKey;
    // prevBucketKey begins one step before from, where no count is stored, so the first point is
    // just the started count folded into from.
    prevBucketKey = bucketKey = from;
    prevBucketKey -= interval;

    while (bucketKey <= to) {
      String bucketKeyString = String.valueOf(bucketKey);
      String prevBucketKeyString = String.valueOf(prevBucketKey);
      Map<String, Map<String, Object>> finAppCounts = null;
      if (finishedTimes.get(prevBucketKeyString) != null) {
        finAppCounts = (Map<String, Map<String, Object>>)
            finishedTimes.get(prevBucketKeyString).get(parentType.name());
      }

      Map<String, Object> parentData = result.get(parentID);
      long nowStarted = 0L;
      if (parentData.get(bucketKeyString) != null) {
        nowStarted = (Long)parentData.get(bucketKeyString);
      }
      long prevStarted = 0L;
      if (parentData.get(prevBucketKeyString) != null) {
        prevStarted = (Long)parentData.get(prevBucketKeyString);
      }
      long prevFinished = 0L;
      if (finAppCounts != null && finAppCounts.get(parentID) != null) {
        prevFinished = (Long)finAppCounts.get(parentID).get(COUNT);
      }
      // prevStarted is read from the key this loop wrote on its previous pass, so it holds the
      // previous running count and the map becomes a running total. Example: step 100, from 1000,
      // to 1200, started {1000:2, 1100:1}, finished {1000:1} gives 1000 -> 2, 1100 -> 2 - 1 + 1 =
      // 2, 1200 -> 2.
      long active = prevStarted - prevFinished + nowStarted;
      parentData.put(bucketKeyString, active);

      prevBucketKey = bucketKey;
      bucketKey = bucketKey + interval;
    }

    return result.get(parentID);
  }

  /**
   * Each parent id maps to a list of {startTime, runningSliceCount} pairs, both as strings, in the
   * iteration order of that parent's map, which is key order for maps from buildRatesByAppIdMap.
   * An empty map for a parent gives an empty list.
   */
  private static Map<String, Object> transformSliceRatesResult(Map<String, Map<String, Object>> sliceRates) {
    Map<String, Object> result = Maps.newHashMap();
    for (Map.Entry<String, Map<String, Object>> appSliceRates : sliceRates.entrySet()) {
      List<Map<String, String>> ratesPerParent = Lists.newLinkedList();
      for (Map.Entry<String, Object> rate : appSliceRates.getValue().entrySet()) {
        Map<String, String> entry = Maps.newHashMap();
        entry.put("startTime", rate.getKey());
        entry.put("runningSliceCount", String.valueOf(rate.getValue()));
        ratesPerParent.add(entry);
      }
      result.put(appSliceRates.getKey(), ratesPerParent);
    }
    return result;
  }

  /**
   * isNumeric accepts only digits, so a negative or signed value falls back to the default, while
   * a digit string too large for a long makes Long.valueOf throw.
   */
  private static Long getLongOrDefault(String value, Long defaultValue) {
    return StringUtils.isNotBlank(value) && StringUtils.isNumeric(value) ? Long.valueOf(value) : defaultValue;
  }
}
