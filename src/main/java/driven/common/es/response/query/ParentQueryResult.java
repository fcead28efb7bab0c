/*
 * Pairs one result of parent records with a map of child results keyed by parent ID.
 * addChildResult replaces any existing child result for the same ID, and getChildResult returns
 * null for an unknown ID.
 */
package driven.common.es.response.query;

import driven.common.es.query.Query;
import driven.management.meta.MetaBase;

import java.util.HashMap;
import java.util.Map;

public class ParentQueryResult<Q extends Query, M extends MetaBase> {
    QueryResult<Q,M> parents;
    Map<String, QueryResult<Q,M>> childResults = new HashMap<>();

    public ParentQueryResult(){}

    public QueryResult<Q,M> getParents() {
        return parents;
    }

    public void setParents(QueryResult<Q,M> parents) {
        this.parents = parents;
    }

    public Map<String, QueryResult<Q,M>> getChildResults() {
        return childResults;
    }

    /**
     * Replaces the map wholesale, so later addChildResult calls write into the map supplied here.
     */
    public void setChildResults(Map<String, QueryResult<Q,M>> childResults) {
        this.childResults = childResults;
    }

    public void addChildResult(String parentID, QueryResult<Q,M> childResult) {
        childResults.put(parentID, childResult);
    }

    public QueryResult getChildResult(String parentID) {
        return childResults.get(parentID);
    }
}
