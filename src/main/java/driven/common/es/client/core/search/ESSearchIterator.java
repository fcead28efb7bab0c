/*
 * Runs a search plan as a chain of Elasticsearch requests, one for each search tree node taken
 * from the relation queue. The constructor builds the query tree and orders the relation nodes
 * with ChildParentNodeComparator. Each next call polls one node, limits its query to the ids taken
 * from the previous result, and returns an ESSearchResult, which the caller passes back into the
 * following call. Intermediate nodes fetch ids, either directly or through a parent-id
 * aggregation. The final result node applies paging, field selection, sorting and aggregations.
 * Team names are resolved to ids in the session before an app node runs.
 */
package driven.common.es.client.core.search;

import com.google.common.collect.HashMultimap;

import driven.common.es.client.ESClientProvider;
import driven.common.es.client.core.search.tree.ESAggregationTreeNode;
import driven.common.es.client.core.search.tree.ESQueryTree;
import driven.common.es.client.core.search.tree.ESSearchTreeNode;
import driven.common.es.index.TimeBasedIndex;
import driven.common.es.query.search.QueryExecutor;
import driven.common.es.query.search.SearchIterator;
import driven.common.util.CollectUtil;
import driven.management.meta.ProcessType;
import driven.management.schema.ChildSchema;
import driven.management.schema.ProcessSchema;
import driven.search.SearchException;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHitField;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.filter.FilterAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.nested.NestedBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.TermsBuilder;

public class ESSearchIterator implements SearchIterator<ESSearchSession, SearchRequestBuilder, SearchResponse, ESSearchResult> {

    /**
     * Size used for intermediate requests; idFiltersFromHits throws if the total number of hits is
     * larger than the number returned.
     */
    public static final int DEFAULT_INTERMEDIATE_RESULT_SIZE = 10000;

    private final ESQueryPlan queryPlan;
    private final ESClientProvider clientProvider;
    private final ESQueryTree queryTree;

    private final Queue<ESSearchTreeNode> queue;

    public ESSearchIterator(ESQueryPlan queryPlan,
                            ESClientProvider esClientProvider) {
        this.queryPlan = queryPlan;
        this.clientProvider = esClientProvider;
        this.queryTree = queryPlan.createQueryTree();
        // The queue order decides which node runs first; next requires the result node to come out
        // last.
        this.queue = queryTree.getRelationQueue(new ChildParentNodeComparator());
    }

    @Override
    public boolean hasNext() {
        return !queue.isEmpty();
    }

    @Override
    public ESSearchResult next(ESSearchSession session,
                               QueryExecutor<SearchRequestBuilder, SearchResponse> executor,
                               ESSearchResult previousResult) {
        // poll removes the current node, while peek only inspects the following node, which
        // decides how ids are passed on.
        ESSearchTreeNode currentNode = queue.poll();
        ESSearchTreeNode nextNode = queue.peek();

        // A result node that still has nodes queued behind it breaks the chain, so the call fails.
        if (currentNode.isResultNode() && nextNode != null)
            throw new IllegalStateException("result node found before filter nodes");
        // Two consecutive nodes of the same type cannot pass ids to each other, so this case is
        // rejected.
        if (nextNode != null && nextNode.getType() == currentNode.getType())
            throw new UnsupportedOperationException("filter search must be a parent or child filter");

        // Team ids are cached before the node's query is built with the session on the following
        // lines.
        if (currentNode.getType() == ProcessType.app)
            updateSessionCache(session, executor);
        validateAccess(session);

        // Stays null on the first call, which has no previous result.
        HashMultimap<ProcessType, String> idFilters = null;
        if (previousResult != null) {
            idFilters = createIDFilters(previousResult);
        }
        // A previous step that produced no ids ends the chain: null is returned and no request is
        // sent.
        if (previousResult != null && idFilters.isEmpty())
            return null;

        String index = getDataIndex(currentNode.getType());
        QueryBuilder query = currentNode.getQuery(session, queryPlan.getCollectionFilters(), idFilters, true);
        SearchRequestBuilder requestBuilder = clientProvider.get().prepareSearch(index).setSearchType(SearchType.QUERY_THEN_FETCH).setQuery(query);
        // Only the result node gets the client's paging, sorting and aggregations.
        if (currentNode.isResultNode()) {
            requestBuilder.setFrom(queryPlan.getSearchQuery().getResultFrom()).setSize(queryPlan.getSearchQuery().getResultSize());
            // When aggregations are requested, no source filtering is set.
            if (!queryTree.hasAggregations()) {
                requestBuilder.setFetchSource(queryPlan.getResultFields(), null);
            }
            queryPlan.addSortTo(requestBuilder);
            addAggregations(requestBuilder);
        } else if (nextNode != null && nextNode.getType().isChild(currentNode.getType())) {
            // Here the next node's type has the current type as a child, so the parent ids of that
            // type are gathered by a nested aggregation.
            requestBuilder.addAggregation(getParentIDsAggregation(nextNode.getType())).setNoFields().setSize(DEFAULT_INTERMEDIATE_RESULT_SIZE);
            // query ids of parents => there is no need to fetch the document
        } else {
            // Only the process id of each hit is fetched, and createIDFilters reads the hit ids on
            // the next call.
            requestBuilder.setFetchSource(ProcessSchema.Process.id, null).setSize(DEFAULT_INTERMEDIATE_RESULT_SIZE);
            // query ids of root id
        }
        SearchResponse searchResponse = executor.execute(index, requestBuilder);
        return new ESSearchResult(queryPlan, previousResult, queryTree, currentNode, searchResponse);
    }

    /**
     * Throws SearchException when any requested team name is not visible to the session; with no
     * teams it returns an empty list.
     */
    private Collection<String> validateAccess(ESSearchSession session) {
        if (!queryTree.hasTeams()) {
            return Collections.emptyList();
        }
        Set<String> teamNames = queryTree.getTeams().getTeamNames();
        Collection<String> unknown = session.getNonVisibleTeams(teamNames);
        if (unknown.size() != 0) {
            throw new SearchException("given teams not found: " + teamNames);
        }
        return unknown;
    }

    private void updateSessionCache(ESSearchSession session, QueryExecutor<SearchRequestBuilder, SearchResponse> executor) {
        if (!queryTree.hasTeams()) {
            return;
        }
        updateTeamIDCache(session, executor);
    }

    /**
     * Looks up only the team names the session does not know yet, by name in the entity index, and
     * stores each hit's id with its name.
     */
    private void updateTeamIDCache(ESSearchSession session, QueryExecutor<SearchRequestBuilder, SearchResponse> executor) {
        Set<String> teamNames = queryTree.getTeams().getTeamNames();
        Collection<String> unknownTeams = session.getUnknownTeams(teamNames);
        if (unknownTeams.isEmpty()) {
            return;
        }
        String entityAlias = getEntityAlias();
        QueryBuilder query;
        // One name uses a term query and several use a terms query.
        if (unknownTeams.size() == 1)
            query = QueryBuilders.termQuery("name", CollectUtil.first(unknownTeams));
        else
            query = QueryBuilders.termsQuery("name", unknownTeams);
        SearchRequestBuilder requestBuilder = clientProvider.get().prepareSearch(entityAlias).setSearchType(SearchType.QUERY_THEN_FETCH).setQuery(query).addField("name");
        SearchResponse response = executor.execute(entityAlias, requestBuilder);
        for (SearchHit hit : response.getHits()) {
            String id = hit.getId();
            String name = (String) hit.getFields().get("name").getValue();
            session.addTeamID(id, name);
        }
    }

    /**
     * Alias of the time-based index that holds documents of the given process type.
     */
    protected String getDataIndex(ProcessType type) {
        return clientProvider.getIndexManager().getTimeBasedIndex(type).getAlias();
    }

    private String getEntityAlias() {
        return clientProvider.getIndexManager().getTimeBasedIndex(TimeBasedIndex.IndexType.DRIVEN_ENTITY).getAlias();
    }

    /**
     * Called only for the result node, after paging and sorting have been set.
     */
    private void addAggregations(SearchRequestBuilder builder) {
        if (!queryTree.hasAggregations())
            return;
        // Without declared result fields the request switches to COUNT, so only totals and
        // aggregations are returned, not hits.
        if (!queryPlan.hasDeclaredResultFields())
            builder.setSearchType(SearchType.COUNT);
        for (ESAggregationTreeNode node : queryTree.getAggregations()) {
            builder.addAggregation(node.getAggregationBuilder());
        }
    }

    /**
     * Create id filters from previous search result.
     *
     * @param previousResult query result from previous search iteration
     * @return id filters
     */
    public HashMultimap<ProcessType, String> createIDFilters(ESSearchResult previousResult) {
        // If the previous response carries aggregations, the ids come from the buckets; otherwise
        // they come from the hits.
        SearchResponse response = previousResult.getSearchResponse();
        HashMultimap<ProcessType, String> relationIDFilters = HashMultimap.create();
        if (response.getAggregations() != null) {
            idFiltersFromAggregations(response, relationIDFilters);
        } else {
            idFiltersFromHits(response, relationIDFilters);
        }
        return relationIDFilters;
    }

    /**
     * Create id filters from the hits of a search response. Note that all available hits are requested by the
     * engine => total available hits must be equal to the available hits in the response.
     *
     * @param previousResponse    search response from previous search iteration
     * @param relationIDFilters   id filters
     */
    private void idFiltersFromHits(SearchResponse previousResponse, HashMultimap<ProcessType, String> relationIDFilters) {
        SearchHits hits = previousResponse.getHits();
        // For example, a total of 12000 hits with 10000 returned throws, because the later filter
        // would miss ids.
        if (hits.totalHits() != hits.hits().length) {
            throw new SearchException(String.format("did not retrieve all available ids on request, available: %d, total: %d", hits.hits().length, hits.getTotalHits()));
        }
        for (SearchHit searchHit : hits) {
            // The hit's document type name must match a ProcessType constant, or valueOf throws.
            relationIDFilters.put(ProcessType.valueOf(searchHit.type()), searchHit.id());
        }
    }

    /**
     * Create id filters from the aggregations of a search response.
     *
     * @param previousResponse    search response from previous search iteration
     * @param relationIDFilters   id filters
     */
    protected void idFiltersFromAggregations(SearchResponse previousResponse, HashMultimap<ProcessType, String> relationIDFilters) {
        Aggregations aggregations = previousResponse.getAggregations();
        // Each top-level key is read as a ProcessType name, and the keys nested under it are taken
        // as ids.
        Map<String, Map<String, Map<String, Object>>> map = driven.common.es.ESUtil.parseAggregations(aggregations);
        for (Map.Entry<String, Map<String, Map<String, Object>>> entry : map.entrySet()) {
            relationIDFilters.putAll(ProcessType.valueOf(entry.getKey()), entry.getValue().keySet());
        }
    }

    /**
     * Nested aggregation collecting the ids of the parents of the given type.
     *
     * @param parentType type of the parents to collect
     * @return aggregation over the parent ids
     */
    protected NestedBuilder getParentIDsAggregation(ProcessType parentType) {
        // Filters the nested parent entries down to the wanted type. It then buckets their ids in
        // a terms aggregation named after that type, which lets idFiltersFromAggregations map the
        // buckets back to a ProcessType.
        FilterAggregationBuilder aggregationBuilder = AggregationBuilders.filter("parent_type")
                .filter(FilterBuilders.termFilter(ChildSchema.ProcessChild.parentsType.typeFull, parentType.name()))
                .subAggregation(
                        AggregationBuilders.terms(parentType.name())
                                .field(ChildSchema.ProcessChild.parentsType.idFull)
                                .size(0)
                        );
        return AggregationBuilders.nested(ChildSchema.ProcessChild.parents)
                .path(ChildSchema.ProcessChild.parents)
                .subAggregation(aggregationBuilder);
    }

}
