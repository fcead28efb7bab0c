/*
 * Wraps the Elasticsearch response of one step of ESSearchIterator together with the query tree
 * and the tree node that produced it. It answers questions about size and completeness. It builds
 * the result map lazily: the aggregation map when the response carries aggregations, otherwise a
 * map of hits keyed by process id. Each map is cached after it is first built, and getResult
 * returns the same instance on later calls.
 */
package driven.common.es.client.core.search;

import com.google.common.collect.Maps;

import driven.common.es.client.core.search.tree.ESQueryTree;
import driven.common.es.client.core.search.tree.ESSearchTreeNode;
import driven.common.es.client.core.search.util.ESTransforms;
import driven.common.es.query.QueryUtils;
import driven.common.es.response.search.SearchResult;
import driven.management.schema.ProcessSchema;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.action.search.SearchResponse;

public class ESSearchResult extends SearchResult {

    ESQueryTree queryTree;
    ESSearchTreeNode treeNode;
    SearchResponse searchResponse;

    /**
     * Cache for getResult; it points at either searchMap or aggregationMap.
     */
    Map<String, Map<String, Object>> resultMap;

    Map<String, Map<String, Object>> searchMap;
    Map<String, Map<String, Object>> aggregationMap;

    public ESSearchResult(ESQueryPlan queryPlan,
                          ESSearchResult previousResult,
                          ESQueryTree queryTree,
                          ESSearchTreeNode treeNode,
                          SearchResponse searchResponse) {
        super(queryPlan, previousResult, searchResponse.getTookInMillis());
        this.queryTree = queryTree;
        this.treeNode = treeNode;
        this.searchResponse = searchResponse;
    }

    public ESSearchTreeNode getTreeNode() {
        return treeNode;
    }

    @Override
    public String getQueryString() {
        return treeNode.getQueryString();
    }

    @Override
    public String getSubQueryString() {
        return treeNode.getSubQueryString();
    }

    public SearchResponse getSearchResponse() {
        return searchResponse;
    }

    public boolean hasResponse() {
        return searchResponse != null;
    }

    @Override
    public boolean hasSearchResults() {
        // A response with zero returned hits counts as having no search results, whatever its
        // total.
        return hasResponse() && getSearchAvailableSize() != 0;
    }

    @Override
    public boolean hasAggregationResults() {
        return hasResponse() && searchResponse.getAggregations() != null;
    }

    @Override
    public int getAvailableSize() {
        if (!hasResponse())
            return 0;
        // Aggregations take precedence: a COUNT response with no hits reports the number of
        // top-level aggregation keys.
        if (hasAggregationResults())
            return getAggregationAvailableSize();
        return getSearchAvailableSize();
    }

    public int getSearchAvailableSize() {
        return searchResponse.getHits().hits().length;
    }

    public int getAggregationAvailableSize() {
        // Counts only the top-level keys of the transformed aggregations.
        return getAggregationMap().keySet().size();
    }

    @Override
    public long getTotalSize() {
        // The total hits can be larger than getAvailableSize, which counts only the hits returned.
        return hasResponse() ? searchResponse.getHits().getTotalHits() : 0;
    }

    @Override
    public boolean isComplete() {
        // Only the result node's response completes the chain; intermediate steps never do.
        return treeNode.isResultNode() && hasResponse();
    }

    @Override
    public Map<String, Map<String, Object>> getResult() {
        if (resultMap != null)
            return resultMap;
        // An empty map is returned without being cached, so it is checked again on every call.
        if (!hasResponse() || (!hasSearchResults() && !hasAggregationResults()))
            return Collections.emptyMap();
        if (hasAggregationResults())
            resultMap = getAggregationMap();
        else
            resultMap = getSearchMap();
        return resultMap;
    }

    protected Set<String> getAggregationNames() {
        return queryTree.getAggregationNames();
    }

    public Map<String, Map<String, Object>> getSearchMap() {
        if (searchMap != null)
            return searchMap;
        String[] resultFields = getSearchQuery().getResultFields();
        // The LinkedHashMap keeps entries in insertion order, with each entry keyed by the process
        // id field.
        searchMap = QueryUtils.makeOrderedMapForResponse(Maps.<String, Map<String, Object>>newLinkedHashMap(), searchResponse, ProcessSchema.Process.id, resultFields);
        return searchMap;
    }

    public Map<String, Map<String, Object>> getAggregationMap() {
        if (aggregationMap != null)
            return aggregationMap;
        aggregationMap = ESTransforms.transformAggregationsToMap(searchResponse.getAggregations());
        return aggregationMap;
    }

}
