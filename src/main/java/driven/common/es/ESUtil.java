/*
 * Turns Elasticsearch aggregation results into nested maps of plain keys, counts and numbers.
 * parseAggregations dispatches each named aggregation by its runtime type to a converter and wraps
 * the result under that aggregation's name. The converters recurse: multi-bucket and missing
 * results call back into parseAggregations or multiBucketsAggregationsToMap for sub-aggregations,
 * while terms buckets and single-bucket wrappers descend through internalTermsToMap and
 * internalAggsToMap. All methods are static, keep no state, and build new maps except populateMap,
 * which fills a map supplied by the caller.
 */
package driven.common.es;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.InternalAggregations;
import org.elasticsearch.search.aggregations.bucket.InternalSingleBucketAggregation;
import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogram;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.bucket.histogram.InternalHistogram;
import org.elasticsearch.search.aggregations.bucket.missing.InternalMissing;
import org.elasticsearch.search.aggregations.bucket.terms.InternalTerms;
import org.elasticsearch.search.aggregations.bucket.terms.StringTerms;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.max.InternalMax;
import org.elasticsearch.search.aggregations.metrics.max.Max;
import org.elasticsearch.search.aggregations.metrics.min.Min;
import org.elasticsearch.search.aggregations.metrics.stats.extended.InternalExtendedStats;

public class ESUtil {
    /**
     * 将{@link org.elasticsearch.search.aggregations.bucket.histogram.DateHistogram}聚集类型转换成Map
     */
    public static Map<Number, Number> dateHistogramToMap(DateHistogram histogram) {
        // HashMap, so bucket order is lost; each bucket's numeric key maps to its boxed long
        // document count, and equal keys keep only the last count.
        Map<Number, Number> map = Maps.newHashMap();
        Iterator<? extends DateHistogram.Bucket> iterator = histogram.getBuckets().iterator();
        while (iterator.hasNext()) {
            DateHistogram.Bucket bucket = iterator.next();
            map.put(bucket.getKeyAsNumber(), bucket.getDocCount());
        }
        return map;
    }

    /**
     * 将{@link org.elasticsearch.search.aggregations.bucket.terms.StringTerms}聚集类型转换成Map
     */
    public static Map<String, Number> stringTermToMap(StringTerms stringTerms) {
        // Term to document count in an unordered HashMap, so the order of the term buckets is not
        // kept.
        Map<String, Number> map = Maps.newHashMap();
        Iterator<Terms.Bucket> iterator = stringTerms.getBuckets().iterator();
        while (iterator.hasNext()) {
            Terms.Bucket bucket = iterator.next();
            map.put(bucket.getKey(), bucket.getDocCount());
        }
        return map;
    }

    /**
     * Returns two levels, name to {name: value}; the double is truncated toward zero, so 1699.9
     * becomes 1699, and an infinite value saturates to Long.MAX_VALUE or Long.MIN_VALUE.
     */
    public static Map<String, Map<String, Object>> minToMap(Min min) {
        Map<String, Map<String, Object>> resultMap = new LinkedHashMap<>();
        Map<String, Object> minMap = new LinkedHashMap<>();
        minMap.put(min.getName(), ((Double) min.getValue()).longValue());
        resultMap.put(min.getName(), minMap);
        return resultMap;
    }

    /**
     * Unlike minToMap this is one level, name to truncated long value, e.g. "latest" with 12.7
     * gives {"latest": 12}.
     */
    public static Map<String, Object> maxToMap(Max aggrInternalMax) {
        Map<String, Object> resultMap = new LinkedHashMap<>();
        resultMap.put(aggrInternalMax.getName(),  ((Double) aggrInternalMax.getValue()).longValue());
        return resultMap;
    }

    /**
     * Writes term to doc count into the caller's raw map in place, replacing any entry already
     * under the same term, and returns nothing.
     */
    public static void populateMap(StringTerms stringTerms, Map map) {
        Iterator<Terms.Bucket> iterator = stringTerms.getBuckets().iterator();
        while (iterator.hasNext()) {
            Terms.Bucket bucket = iterator.next();
            map.put(bucket.getKey(), bucket.getDocCount());
        }
    }

    /**
     * Keyed by bucket key in bucket order; a bucket without sub-aggregations becomes {"count":
     * docCount}, while one with sub-aggregations is filled from only its first sub-aggregation and
     * carries no count.
     */
    public static Map<String, Map<String, Object>> internalTermsToMap(InternalTerms aggrInternalTerms) {
        LinkedHashMap<String, Map<String, Object>> aggResultMap = new LinkedHashMap<>();
        for (Object b : aggrInternalTerms.getBuckets()) {
            LinkedHashMap<String, Object> bucketMap = new LinkedHashMap<>();
            final Terms.Bucket bucket = (Terms.Bucket) b;
            // An empty sub-aggregation list is handled like none at all, so such buckets still
            // record their count.
            if (bucket.getAggregations() != null && bucket.getAggregations().asList().size() != 0) {
                Map<String, Map<String, Object>> subMap = new HashMap<>();
                // If this Sub Agg bucket is missing value type
                //    {
                //                "keys": {
                //                        "terms": {
                //                            "field": "payload.supervisorId"
                //                        },
                //                        "aggs": {
                //                            "col1": {
                //                                "missing": {
                //                                    "field": "payload.supervisorId"
                //                                }
                //                            }
                //                        }
                //                    }
                //    }
                if (bucket.getAggregations().asList().get(0) instanceof InternalSingleBucketAggregation) {
                    // Only the children of the single bucket are kept; that bucket's own document
                    // count is not recorded here.
                    InternalSingleBucketAggregation subAgg = (InternalSingleBucketAggregation) bucket.getAggregations().asList().get(0);
                    subMap = internalAggsToMap(subAgg.getAggregations());
                } else if (bucket.getAggregations().asList().get(0) instanceof InternalMax) {
                    InternalMax subAgg = ((InternalMax) bucket.getAggregations().asList().get(0));
                    // Yields bucket key to {maxName: {maxName: value}}, e.g. bucket "a" with max
                    // "latest" of 12.7 gives {"a": {"latest": {"latest": 12}}}.
                    subMap.put(subAgg.getName(), maxToMap(subAgg));
                } else {
                    // Any other first sub-aggregation is treated as terms; a type that is not
                    // InternalTerms throws ClassCastException here.
                    InternalTerms subAgg = (InternalTerms) bucket.getAggregations().asList().get(0);
                    subMap = internalTermsToMap(subAgg);
                }
                // Nested results are merged straight into the bucket map, so inner term keys
                // become keys of this bucket's map.
                bucketMap.putAll(subMap);
            } else {
                bucketMap.put("count", bucket.getDocCount());
            }
            // A later bucket with an equal key replaces the earlier one's map.
            aggResultMap.put((String) bucket.getKey(), bucketMap);
        }
        return aggResultMap;
    }

    /**
     * Result is {missingName: {"count": n, subName: {...}}}; only sub-aggregations that are
     * multi-bucket are included, any other kind is skipped.
     */
    public static Map<String, Map<String, Object>> internalMissingToMap(InternalMissing aggrInternalMissing) {
        LinkedHashMap<String, Map<String, Object>> aggResultMap = new LinkedHashMap<>();
        // key field is always missing
        LinkedHashMap<String, Object> bucketMap = new LinkedHashMap<>();
        bucketMap.put("count", aggrInternalMissing.getDocCount());
        aggResultMap.put(aggrInternalMissing.getName(), bucketMap);
        for (Aggregation entry : aggrInternalMissing.getAggregations() .asList()) {
            if (entry instanceof MultiBucketsAggregation) {
                bucketMap.put(entry.getName(), multiBucketsAggregationsToMap((MultiBucketsAggregation) entry));
            }
        }
        return aggResultMap;
    }

    /**
     * Handles only StringTerms, Max and single-bucket wrappers, recursing into the latter; entries
     * with null values or other types are left out silently.
     */
    public static Map<String, Map<String, Object>> internalAggsToMap(InternalAggregations aggrInternalTerms) {
        Map<String, Map<String, Object>> aggResultMap = new LinkedHashMap<>();
        for (Map.Entry<String, Aggregation> bucket : aggrInternalTerms.getAsMap().entrySet()) {
            if (bucket.getValue() != null) {
                if (bucket.getValue() instanceof StringTerms) {
                    Map<String, Object> res = new HashMap<>();
                    res.putAll(stringTermToMap((StringTerms)bucket.getValue()));
                    aggResultMap.put(bucket.getKey(), res);
                } else if (bucket.getValue() instanceof Max) {
                    Map<String, Object> res = new HashMap<>();
                    res.putAll(maxToMap((Max) bucket.getValue()));
                    aggResultMap.put(bucket.getKey(), res);
                } else if (bucket.getValue() instanceof InternalSingleBucketAggregation) {
                    Map<String, Object> res = new HashMap<>();
                    res.putAll(internalAggsToMap(((InternalSingleBucketAggregation)bucket.getValue()).getAggregations()));
                    aggResultMap.put(bucket.getKey(), res);
                }
            }
        }
        return aggResultMap;
    }

    /**
     * Each bucket becomes key to a row map; date histogram keys are the numeric key as text, e.g.
     * 1400000000000 becomes "1400000000000", and other bucket keys are cast to String.
     */
    public static Map<String, Map<String, Object>> multiBucketsAggregationsToMap(MultiBucketsAggregation aggrInternalTerms) {
        boolean isDateHistogram = (aggrInternalTerms instanceof DateHistogram);
        // aggregation result map
        LinkedHashMap<String, Map<String, Object>> resultMap = new LinkedHashMap<>();
        for (Object object : aggrInternalTerms.getBuckets()) {
            MultiBucketsAggregation.Bucket b = (MultiBucketsAggregation.Bucket) object;
            String key = isDateHistogram ? ((Histogram.Bucket) b).getKeyAsNumber().toString() : (String) b.getKey();
            // populate bucket map. The map will hold an object like this:
            //{"-1": "-1", "count": 1, "sub_combiner_bolt_column_1":{...}, "sub_combiner_bolt_column_2":{...}}
            LinkedHashMap<String, Object> bucketMap = new LinkedHashMap<>();
            // The row carries its own key under the aggregation name, e.g. aggregation "hour" with
            // key "5" and 3 docs starts as {"hour": "5", "count": 3}.
            bucketMap.put(aggrInternalTerms.getName(), key);
            bucketMap.put("count", b.getDocCount());
            // Stored before sub-aggregations are added; later putAll mutates this same map object,
            // so the stored row still receives them.
            resultMap.put(key, bucketMap);
            if (b.getAggregations() != null) {
                if (b.getAggregations().iterator().hasNext()) {
                    // Sub-aggregation results are merged into the row, so one named "count" or
                    // like the parent would overwrite those entries.
                    bucketMap.putAll(parseAggregations(b.getAggregations()));
                }
            }
        }
        return resultMap;
    }

    /**
     * Entry point: null gives an empty map, and each aggregation's converted result is stored
     * under its name, with an empty map for unrecognized types.
     */
    public static Map<String, Map<String, Map<String, Object>>> parseAggregations(Aggregations aggregations) {
        final Map<String, Map<String, Map<String, Object>>> collectMap = Maps.newHashMap();
        if (aggregations == null) {
            return collectMap;
        }
        for (final Aggregation aggregation : aggregations.getAsMap().values()) {
            final Map<String, Map<String, Object>> termsMap = Maps.newHashMap();
            if (aggregation instanceof InternalTerms) {
                termsMap.putAll(internalTermsToMap((InternalTerms) aggregation));
            } else if (aggregation instanceof InternalHistogram) {
                termsMap.putAll(multiBucketsAggregationsToMap((InternalHistogram) aggregation));
            } else if (aggregation instanceof InternalMissing) {
                termsMap.putAll(internalMissingToMap((InternalMissing) aggregation));
            } else if (aggregation instanceof InternalExtendedStats) {
                termsMap.putAll(internalExtendedStatsToMap((InternalExtendedStats) aggregation));
            } else if (aggregation instanceof Min) {
                termsMap.putAll(minToMap((Min) aggregation));
            } else if (aggregation instanceof InternalSingleBucketAggregation) {
                // The wrapper's children are merged at this level without the wrapper's name,
                // replacing any sibling entries with the same names; continue skips the put below.
                collectMap.putAll(parseAggregations(((InternalSingleBucketAggregation) aggregation).getAggregations()));
                continue;
            }
            // For terms "users" with buckets a(3) and b(1) this stores {"users": {"a": {"count":
            // 3}, "b": {"count": 1}}}.
            collectMap.put(aggregation.getName(), termsMap);
        }
        return collectMap;
    }

    /**
     * Stats are kept as reported, not truncated like min and max; "mean" comes from the average
     * and "total" from the sum.
     */
    public static Map<String, Map<String, Object>> internalExtendedStatsToMap(InternalExtendedStats stats) {
        Map<String, Map<String, Object>> resultMap = new LinkedHashMap<>();
        LinkedHashMap<String, Object> statsMap = new LinkedHashMap<>();
        statsMap.put("count", stats.getCount());
        statsMap.put("max", stats.getMax());
        statsMap.put("min", stats.getMin());
        statsMap.put("mean", stats.getAvg());
        statsMap.put("std_deviation", stats.getStdDeviation());
        statsMap.put("sum_of_squares", stats.getSumOfSquares());
        statsMap.put("variance", stats.getVariance());
        statsMap.put("total", stats.getSum());
        resultMap.put(stats.getName(), statsMap);
        return resultMap;
    }

}
