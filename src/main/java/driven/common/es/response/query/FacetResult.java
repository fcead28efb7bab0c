/*
 * Carries a facet query's result together with a statistics block and named child facet results. A
 * raw response map is split by setResult: its "facet" entry becomes the inherited result, and its
 * "stats" entry is wrapped in a StatsResult bound to the same queries. The numeric getters read
 * from that stats object and return zero without one. Jackson output is written by hand, with or
 * without a class type wrapper.
 */
package driven.common.es.response.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializable;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import driven.common.es.query.Query;
import driven.common.es.response.StatsResult;
import driven.management.meta.MetaBase;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class FacetResult<Q extends Query,M extends MetaBase>
        extends QueryResult<Q,M>
        implements JsonSerializable
{
    /**
     * Has no field initializer, so a stats value set by setResult while the superclass constructor
     * runs (QueryResult(query, result) calls the overridden setResult) is not reset afterwards.
     */
    StatsResult stats;
    Map<String, FacetResult> partials = new HashMap<>();

    /**
     * Marked as the Jackson creator; it assigns every serialized field directly, replacing the
     * default partials map.
     */
    @JsonCreator
    private FacetResult(Q query,
                        Q parentQuery,
                        Q childQuery,
                        Map<String, Map<String, Object>> result,
                        StatsResult stats,
                        Map<String, FacetResult> partials) {
        this.query = query;
        this.parentQuery = parentQuery;
        this.childQuery = childQuery;
        this.result = result;
        this.stats = stats;
        this.partials = partials;
    }

    public FacetResult(Q query, Q parentQuery) {
        super(query, parentQuery);
    }

    public FacetResult(Q query){
        super(query);
    }

    public FacetResult(Q query, Map<String, Map<String, Object>> result){
        super(query, result);
    }

    /**
     * A missing "facet" or "stats" entry becomes an empty map, so this path never leaves stats
     * null.
     */
    @JsonIgnore
    public void setResult(Map<String, Map<String, Object>> result) {
        Map map = result.get("facet");
        super.setResult(map != null ? map : Collections.EMPTY_MAP);
        setStats(result.get("stats"));
    }

    @JsonIgnore
    public void setStats(Map<String, Object> statsMap) {
        // The stats result reuses this result's query, parent query and child query.
        StatsResult stats = new StatsResult(query, parentQuery, childQuery);
        stats.setResult(statsMap != null ? statsMap : Collections.EMPTY_MAP);
        setStats(stats);
    }

    public void setStats(StatsResult stats) {
        this.stats = stats;
    }

    /**
     * Zero when no stats object is set; otherwise the "count" entry is cast to long.
     */
    public long getCount() {
        if (stats == null) {
            return 0;
        }
        return (long) stats.get("count");
    }

    public double getMax(){
        if (stats == null) {
            return 0;
        }
        return stats.getMax();
    }

    public double getMin(){
        if (stats == null) {
            return 0;
        }
        return stats.getMin();
    }

    /**
     * Like getCount, the mean, deviation, sum-of-squares, variance and total getters read named
     * stats entries by cast, while min and max use StatsResult's own accessors.
     */
    public double getMean(){
        if (stats == null) {
            return 0;
        }
        return (double) stats.get("mean");
    }

    public double getStdDeviation(){
        if (stats == null) {
            return 0;
        }
        return (double) stats.get("std_deviation");
    }

    public double getSumOfSquares(){
        if (stats == null) {
            return 0;
        }
        return (double) stats.get("sum_of_squares");
    }

    public double getVariance() {
        if (stats == null) {
            return 0;
        }
        return (double) stats.get("variance");
    }

    public double getTotal() {
        if (stats == null) {
            return 0;
        }
        return (double) stats.get("total");
    }

    public Set<String> getPartialKeys() {
        return partials.keySet();
    }

    /**
     * A second child under the same key replaces the first.
     */
    public void addPartialResult(String key, FacetResult child) {
        partials.put(key, child);
    }

    public FacetResult getPartialResult(String key) {
        return partials.get(key);
    }

    /**
     * Writes the type prefix and suffix around the same fields that serialize writes, matching the
     * class-name type info declared on the class.
     */
    @Override
    public void serializeWithType(JsonGenerator jgen,
                                  SerializerProvider provider,
                                  TypeSerializer typeSer) throws IOException, JsonProcessingException {
        typeSer.writeTypePrefixForObject(this, jgen);
        serializeFields(jgen);
        typeSer.writeTypeSuffixForObject(this, jgen);
    }

    @Override
    public void serialize(JsonGenerator jgen,
                          SerializerProvider provider) throws IOException, JsonProcessingException {
        jgen.writeStartObject();
        serializeFields(jgen);
        jgen.writeEndObject();
    }

    /**
     * Writes query, parentQuery, childQuery, result, stats and partials; meta and totalHits from
     * the superclass are not written.
     */
    private void serializeFields(JsonGenerator jgen) throws IOException {
        jgen.writeObjectField("query", query);
        jgen.writeObjectField("parentQuery", parentQuery);
        jgen.writeObjectField("childQuery", childQuery);
        jgen.writeObjectField("result", result);
        jgen.writeObjectField("stats", stats);
        jgen.writeObjectField("partials", partials);
    }
}
