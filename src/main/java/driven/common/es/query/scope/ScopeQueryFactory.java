package driven.common.es.query.scope;

import com.google.common.collect.Lists;

import driven.DrivenException;
import driven.common.es.query.MetabaseQueryFactory;
import driven.common.es.query.QueryUtils;
import driven.management.meta.ProcessType;
import driven.management.schema.AppSchema;
import driven.management.schema.ProcessSchema;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class ScopeQueryFactory extends MetabaseQueryFactory {
    /**
     * Builds one query per process type: the requested type always gets the main query, and other
     * types get a query only when they have their own parameters or level queries or filters.
     */
    public static Map<ProcessType, QueryBuilder> makeQueries(ScopeQueryParameters query) {
        Map<ProcessType, QueryBuilder> result = new HashMap<> ();
        Map<ProcessType, MultivaluedMap<String, String>> typeParams = query.getProcessTypeParametersMap() ;
        for (ProcessType type : ProcessType.values()) {
            ScopeQueryParameters typeQueryParams = null ; /* default case */
            // Explicit per-type parameters take precedence over the level queries and filters for
            // that type.
            if (typeParams.get(type) != null) {
                typeQueryParams = new ScopeQueryParameters(typeParams.get(type)) ;
            }
            else if (!type.equals(query.getType())
                    && (/* level queries or filters present */!query.getLevelQueries(type.name()).isEmpty()
                            || !query.getLevelFilters(type.name()).isEmpty())) {
                typeQueryParams = new ScopeQueryParameters(type) ;
            }

            // Level queries and filters are added to the per-type query in both cases, including
            // when explicit per-type parameters exist.
            if (typeQueryParams != null) {
                typeQueryParams.addBaseQueries(query.getLevelQueries(type.name())) ;
                typeQueryParams.addBaseFilters(query.getLevelFilters(type.name())) ;
                result.put(type, makeQuery(typeQueryParams)) ;
            }
        }
        // Explicit per-type parameters for the main type would be overwritten by the main query,
        // so the combination is rejected rather than silently dropped.
        if (result.containsKey(query.getType())) {
            throw new DrivenException("invalid query parameters - mixing default and explicit scope parameters") ;
        }
        result.put(query.getType(), makeQuery(query)) ;
        return result;
    }

    /**
     * Creates a fulltextsearch query builder from query parameters.
     * 
     * @param query
     *            the search query parameters
     * @return the query part
     */
    public static QueryBuilder makeQueryBuilderPart(ScopeQueryParameters query) {
        // Base queries and the text search are combined as must clauses, so a document has to
        // match all of them.
        return QueryUtils.mustQuery(query.getBaseQueries(), QueryUtils.makeQueryStringQuery(query.getTextSearch())) ;
    }

    /**
     * Creates a filter builder from query parameters.
     * @param query the search query parameters
     * @return the filter part
     */
    public static FilterBuilder makeFilterBuilderPart(ScopeQueryParameters query) {

        // All filters are combined as must clauses; the null-status filter is passed as null when
        // null status is included, so every part may be null.
        return QueryUtils.mustFilter(query.getBaseFilters(),
        // process kind
                QueryUtils.makeProcessKindFilter(query.getKind()),
                // duration range filter
                QueryUtils.makeDurationRangeFilter(query.getDurationInterval()),
                // process name filter
                QueryUtils.makeStringFilter(ProcessSchema.Process.name, query.getName()),
                // process status filter
                QueryUtils.makeStatusFilter(query.getStatus()),
                // process status time interval filter
                QueryUtils.makeStatusDateFilter(query.getStatusInterval()),
                // process tags filter
                QueryUtils.makeTermsFilter(AppSchema.App.tags, query.getTags()),
                // process owner filter
                QueryUtils.makeStringFilter(AppSchema.App.owner, query.getOwner()),
                // Parent id's filter
                QueryUtils.makeParentIDsFilter(query.getScopeParentIDs()),
        // child entity IDs filter
                QueryUtils.makeChildEntityIDsFilter(query.getEntityIDs(), query.getNotEntityIDs()),
                // process IDs filter
                QueryUtils.makeIDsFilter(ProcessSchema.Process.id, query.getIDs()),
                // not-null status filter unless null status is included
                query.includeNullStatus() ? null : QueryUtils.makeNotNullStatusFilter()) ;
                
    }

    /**
     * Creates an elastic-search filtered-query object to query ElasticSearch.
     * 
     * @param query
     *            the search query parameters
     * @return the filtered query
     */
    public static QueryBuilder makeQuery(ScopeQueryParameters query) {
        return makeQuery(makeQueryBuilderPart(query), makeFilterBuilderPart(query)) ;
    }

    /**
     * Creates an Elastic-Search query that combines query + filter.
     * 
     * @param queryBuilderPart the query part
     * @param filterBuilderPart the filter part
     * @return the filtered query
     */
    public static QueryBuilder makeQuery(QueryBuilder queryBuilderPart, FilterBuilder filterBuilderPart) {
        // The query part scores documents and the filter part only restricts which ones match.
        return QueryBuilders.filteredQuery(queryBuilderPart, filterBuilderPart) ;
    }

    public ScopeQueryParameters getQuery(ProcessType type) {
        return new ScopeQueryParameters(type);
    }

    /**
     * Builds parameters that select a single id of the given type.
     */
    public static ScopeQueryParameters getQuery(ProcessType type, String id) {
        ScopeQueryParameters scopeQuery = new ScopeQueryParameters(type, Lists.newArrayList(id));
        return scopeQuery;
    }

}
