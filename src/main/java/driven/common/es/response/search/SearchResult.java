package driven.common.es.response.search;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import driven.common.es.query.search.QueryPlan;
import driven.common.es.query.search.SearchQuery;
import driven.common.es.response.Result;
import driven.common.es.response.query.QueryResult;
import driven.common.util.TimeUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base for one search step; each result may link to the result of the step run before it, forming
 * a chain that print() walks until previousResult is null.
 */
public abstract class SearchResult<Q extends QueryPlan, S extends SearchResult> implements Result {

    protected Q                 queryPlan;
    protected S                 previousResult;
    protected long              duration;

    public SearchResult(Q queryPlan, S previousResult, long duration) {
        this.queryPlan = queryPlan;
        this.previousResult = previousResult;
        this.duration = duration;
    }

    public Q getQueryPlan() {
        return queryPlan;
    }

    public SearchQuery getSearchQuery() {
        return queryPlan.getSearchQuery();
    }

    public S getPreviousResult() {
        return previousResult;
    }

    @Override
    public String[] getResultFields() {
        return queryPlan.getSearchQuery().getResultFields();
    }

    /**
     * checks if result is complete, that is, if this is partial resulat, a
     * further subquery result is needed to include everything
     * 
     * @return true if complete, false if not
     */
    public abstract boolean isComplete();

    @Override
    public abstract Map<String, Map<String, Object>> getResult();

    public abstract String getQueryString();

    public abstract String getSubQueryString();

    /**
     * checks if the original source has been returned If only aggregations have
     * been requested, this will return false
     * 
     * @return true if source results are available
     */
    public abstract boolean hasSearchResults();

    /**
     * checks if the search has returned any aggregations
     * 
     * @return true if aggregation results exist
     */
    public abstract boolean hasAggregationResults();

    /**
     * size of available records
     * 
     * @return size of returned subset of records
     */
    public abstract int getAvailableSize();

    @Override
    public abstract long getTotalSize();

    /**
     * get keys of query this is the top level key
     * 
     * @return set of keys
     */
    @Override
    public Set<String> getKeys() {
        return getResult().keySet();
    }

    /**
     * Throws NullPointerException when key is not in the result, unlike getString and getValues
     * which return null or an empty list for a missing key.
     */
    public Set<String> getSubKeys(String key) {
        return getResult().get(key).keySet();
    }

    /**
     * assumes all results have the same number of content keys
     * 
     * @return set of subkeys now sure of the content for each, never null
     */
    @Override
    public Set<String> getSubKeys() {
        // Only the first entry's subkeys are returned, so entries with other subkeys are not
        // reflected.
        if (getResult().isEmpty()) {
            return Collections.emptySet();
        } else {
            return getResult().values().iterator().next().keySet();
        }
    }

    /**
     * gets a scalar or joins a list
     * 
     * @param key
     *            id
     * @return value
     */
    @Override
    public String getString(String key, String subKey) {
        if (!getResult().containsKey(key)) {
            return null;
        } else {
            Object object = getResult().get(key).get(subKey);
            if (object == null) {
                return null;
            } else if (object instanceof Collection) {
                // Collection values are joined with commas, so a list of "a" and "b" comes back as
                // "a,b".
                return Joiner.on(",").join((Collection) object);
            } else {
                return object.toString();
            }
        }
    }

    /**
     * gets a map of elements for this key
     * 
     * @param key
     *            id
     * @return map of subkeys to values or subvalues
     */
    @Override
    public Map<String, Object> get(String key) {
        return getResult().get(key);
    }

    @Override
    public Object get(String key, String subKey) {
        // Null or empty values mean absent; more than one value is treated as an error rather than
        // picking the first.
        List<Object> values = getValues(key, subKey);

        if ((values == null) || values.isEmpty()) {
            return null;
        } else if (values.size() > 1) {
            throw new IllegalStateException("has more than one value");
        } else {
            return values.get(0);
        }
    }

    @Override
    public List<Object> getValues(String key, String subKey) {

        if (!getResult().containsKey(key)) {
            return Collections.emptyList();
        } else {
            // Unchecked cast: the subkey's value must be a List or null, otherwise a
            // ClassCastException is thrown here or later at the caller.
            return (List<Object>) getResult().get(key).get(subKey);
        }
    }

    @Override
    public Map<String, Object> getSingleResultObject() {
        // Returns the first entry in the map's iteration order, or null when there are no entries.
        if (getResult().values().iterator().hasNext()) {
            return getResult().values().iterator().next();
        } else {
            return null;
        }
    }

    @Override
    public Map<String, Map<String, Object>> getResultOrderedFlat() {
        // The result is copied into a LinkedHashMap so flattening keeps iteration order and does
        // not change the map returned by getResult().
        return QueryResult.flatten(null, new LinkedHashMap<>(getResult()));
    }

    @Override
    public Map<String, Map<String, Object>> getResultOrderedFlat(Set<String> pruneAttributes, Set<String> dontFlattenAttributes) {
        return QueryResult.flatten(null, new LinkedHashMap<>(getResult()), pruneAttributes, dontFlattenAttributes);
    }

    @Override
    public boolean isEmpty() {
        return getResult().isEmpty();
    }

    /**
     * checks if the search returned no records at all this is NOT the same as
     * isEmpty()
     * 
     * @return true if a query has returned no records at all
     */
    @Override
    public boolean isNoResults() {
        // Depends on the total reported by the search, not on returned entries, so a page can be
        // empty while this is false.
        return getTotalSize() < 1;
    }

    /**
     * checks if key exists in a map
     * 
     * @param key
     *            to check
     * @return true only if key exists in this input map
     */
    @Override
    public boolean containsKey(String key) {
        return getResult().containsKey(key);
    }

    /**
     * gets the number of records
     * 
     * @return number of records in this pages
     */
    @Override
    public int size() {
        return getResult().size();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SearchResult{");
        sb.append("query=").append(queryPlan);
        if (previousResult != null) {
            sb.append(", previous=").append(previousResult);
        }
        // Reported as aggregation whenever any aggregations exist, even if source records were
        // also returned.
        sb.append(", resultType=").append(hasAggregationResults() ? "aggregation" : "search");
        sb.append(", available=").append(getAvailableSize());
        sb.append(", total=").append(getTotalSize());
        sb.append(", duration=").append(TimeUtil.formatDurationFromMillis(duration));
        sb.append('}');
        return sb.toString();
    }

    public String print() {
        int count = 0;
        StringBuilder sb = new StringBuilder();

        sb.append("request: ");
        sb.append(getSearchQuery().getQueryString());
        sb.append("\n ");

        // Walks from this result back through previousResult; each older step is indented one more
        // space, e.g. the second step gets two spaces before "- ".
        SearchResult searchResult = this;
        while(searchResult != null) {
            if (count != 0) {
                // The first step goes on the request line; later steps start on their own indented
                // lines.
                sb.append("\n").append(Strings.repeat(" ", count + 1)).append("- ");
            }
            sb.append(searchResult.printThis());
            searchResult = searchResult.previousResult;
            count ++;
        }

        return sb.toString();
    }

    private String printThis() {
        final StringBuilder sb = new StringBuilder("{");
        sb.append("query=").append(getSubQueryString());
        sb.append(", resultType=").append(hasAggregationResults() ? "aggregation" : "search");
        sb.append(", available=").append(getAvailableSize());
        sb.append(", total=").append(getTotalSize());
        sb.append(", duration=").append(TimeUtil.formatDurationFromMillis(duration));
        sb.append('}');
        return sb.toString();
    }

}
