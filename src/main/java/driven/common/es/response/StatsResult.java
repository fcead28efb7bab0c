package driven.common.es.response;

import com.fasterxml.jackson.annotation.JsonIgnore;

import driven.common.es.query.Query;

import java.util.Collections;
import java.util.Map;

/** The statistics of a facet (count, max, min, mean, ...) by name; the queries stay on the FacetResult. */
public class StatsResult {
    Map<String, Object> result = Collections.emptyMap();

    public StatsResult(Query query, Query parentQuery, Query childQuery) {
    }

    public Map<String, Object> getResult() {
        return result;
    }

    public void setResult(Map<String, Object> result) {
        this.result = result;
    }

    public Object get(String name) {
        return result.get(name);
    }

    /** Throws if the statistic is missing, like FacetResult's other statistics. */
    @JsonIgnore
    public double getMax() {
        return (double) get("max");
    }

    @JsonIgnore
    public double getMin() {
        return (double) get("min");
    }
}
