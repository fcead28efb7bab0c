/*
 * Flattens Elasticsearch aggregation results into nested LinkedHashMaps keyed by aggregation name.
 * A multi-bucket aggregation becomes a map from bucket key to a row. Single-value metrics and
 * stats become rows from metric name to value. Because LinkedHashMap keeps insertion order,
 * entries follow the order in which aggregations and buckets are returned.
 */
package driven.common.es.client.core.search.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;
import org.elasticsearch.search.aggregations.metrics.avg.Avg;
import org.elasticsearch.search.aggregations.metrics.max.Max;
import org.elasticsearch.search.aggregations.metrics.min.Min;
import org.elasticsearch.search.aggregations.metrics.stats.Stats;
import org.elasticsearch.search.aggregations.metrics.sum.Sum;

/**
 * {@link driven.common.es.client.core.search.util.ESTransforms#transformAggregationsToMap} transforms a tree of ElasticSearch aggregations
 * to a map of string to map to value. The parent map maps search result name to search results. Each search result name maps to another map
 * of calculation result name to search result.
 */
public class ESTransforms {

    public static Map<String,Map<String,Object>> transformAggregationsToMap(Aggregations aggregations) {
        Map<String,Map<String,Object>> result = new LinkedHashMap<>();

         // Null input gives an empty map rather than a NullPointerException.
         if (aggregations == null) {
             return result;
         }
        addAggregationsAsItems(aggregations, result);

        return result;
    }

    public static void addAggregationsAsItems(Aggregations aggregations, Map<String,Map<String,Object>> result) {
        // result.put means that a later aggregation with an existing name replaces the earlier
        // entry.
        for (Aggregation aggregation : aggregations) {
            String resultName = aggregation.getName();

            Map<String,Object> item;
            // Bucketed aggregations are expanded per bucket. Everything else goes through the
            // metric-row path.
            if (aggregation instanceof MultiBucketsAggregation) {
                item = createMultiAggregation((MultiBucketsAggregation) aggregation);
            } else {
                item = createAggregationRow(aggregation);
            }
            result.put(resultName, item);
        }
    }

    public static Map<String,Object> createAggregationRow(Aggregation aggregation) {
        Map<String,Object> row = new LinkedHashMap<>();

        // The checks run in this order. An aggregation that matches none of the five types yields
        // an empty row.
        if (aggregation instanceof Sum) {
            row.put("sum", ((Sum) aggregation).getValue());
        } else if (aggregation instanceof Max) {
            row.put("max", ((Max) aggregation).getValue());
        } else if (aggregation instanceof Min) {
            row.put("min", ((Min) aggregation).getValue());
        } else if (aggregation instanceof Avg) {
            row.put("avg", ((Avg) aggregation).getValue());
        } else if (aggregation instanceof Stats) {
            addStats((Stats) aggregation, row);
        }

        return row;
    }

    /**
     * Writes five entries in the order avg, count, max, min and sum, so every stats row has the
     * same key order.
     */
    public static void addStats(Stats aggregation, Map<String,Object> row) {
        row.put("avg", aggregation.getAvg());
        row.put("count", aggregation.getCount());
        row.put("max", aggregation.getMax());
        row.put("min", aggregation.getMin());
        row.put("sum", aggregation.getSum());

    }
    /**
     * Builds a one-entry row, used for a bucket's document count.
     */
    public static Map<String,Object> createAggregationRow(String name, Object value) {
        Map<String,Object> row = new LinkedHashMap<>();
        row.put(name, value);
        return row;
    }

    public static Map<String,Object> createMultiAggregation(MultiBucketsAggregation aggregation) {
        Map<String,Object> aggregationResult = new LinkedHashMap<>();

        for (MultiBucketsAggregation.Bucket bucket : aggregation.getBuckets()) {
            // A bucket whose key has already been seen replaces the earlier bucket's row.
            String bucketValue = bucket.getKey();

            // A bucket with no sub-aggregations reports only its document count. For example,
            // bucket "web" with 12 documents becomes "web" -> {count=12}.
            if (bucket.getAggregations().asList().isEmpty()) {
                aggregationResult.put(bucketValue, createAggregationRow("count", bucket.getDocCount()));
            } else {
                for (Aggregation subAggregation : bucket.getAggregations()) {
                    aggregationResult.put(bucketValue, createAggregationRow(subAggregation));
                }
            }
        }
        return aggregationResult;
    }
}
