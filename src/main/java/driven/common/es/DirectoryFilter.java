/*
 * Turns a DirectoryQuery into an Elasticsearch search over "tap" documents. While the object is
 * built, buildFilters turns each criterion that is set into one query builder, and turns the
 * parent IDs into a separate filter. createSearch then combines the builders through
 * QueryUtils.mustQuery and wraps the result in the parent-ID filter when one exists. It also
 * restricts the fetched source to the result terms and attaches any facets given to addFacet, so
 * facets must be added before createSearch is called.
 */
package driven.common.es;

import driven.common.datamodel.scope.StatusTime;
import driven.common.es.client.ESClient;
import driven.common.es.query.DirectoryQuery;
import driven.common.es.query.Filter;
import driven.common.es.query.MetabaseQueryFactory;
import driven.common.es.query.QuerySearch;
import driven.common.es.query.QueryUtils;
import driven.management.schema.AppSchema;
import driven.management.schema.TapSchema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.HasParentQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.facet.FacetBuilder;
import org.joda.time.Instant;

public class DirectoryFilter extends Filter<DirectoryQuery> {

    /**
     * Filled by addFacet and read only in createSearch, so a facet added later misses any search
     * already built.
     */
    private List<FacetBuilder> facets = new ArrayList<FacetBuilder>();
    /**
     * Runs buildFilters during construction, after the superclass constructor returns and after
     * facets is set, so the criteria are read once and later changes to the query do not reach
     * this filter.
     */
    final QueryBuilder[] queries = buildFilters();
    /**
     * Has no initializer, so the value buildFilters assigns while queries is being initialized is
     * kept; adding "= null" here would run after that and wipe it.
     */
    FilterBuilder parentIdsFilter;

    public DirectoryFilter(DirectoryQuery query) {
        super(query);
    }

    public DirectoryFilter(DirectoryQuery query, String... resultTerms) {
        super(query, resultTerms);
    }

    /**
     * Adds one builder per non-null criterion, in a fixed order; with no criteria set, the array
     * is empty.
     */
    protected QueryBuilder[] buildFilters() {
        List<QueryBuilder> queryList = new ArrayList<QueryBuilder>();

        // parent ids are applied as a filter around the combined query in createSearch
        if (((DirectoryQuery) query).getParentIDs() != null) {
            parentIdsFilter = QueryUtils.makeIDsFilter(TapSchema.Tap.parentID, ((DirectoryQuery) query).getParentIDs());
        }

        if (query.getOwner() != null) {
            queryList.add(QueryUtils.makeStringQuery(AppSchema.App.owner, query.getOwner()));
        }
        if (((DirectoryQuery) query).getTags() != null) {
            queryList.add(QueryUtils.makeTermsQuery(TapSchema.Tap.tags, ((DirectoryQuery) query).getTags()));
        }
        if (query.getProtocol() != null) {
            queryList.add(QueryBuilders.termQuery(TapSchema.Tap.protocol, query.getProtocol()));
        }
        if (query.getTapType() != null) {
            queryList.add(QueryBuilders.termQuery(TapSchema.Tap.tapType, query.getTapType()));
        }
        if (query.getSchemeType() != null) {
            queryList.add(QueryBuilders.termQuery(TapSchema.Tap.schemeType, query.getSchemeType()));
        }
        if (query.getKind() != null) {
            queryList.add(QueryBuilders.termQuery(TapSchema.Tap.kind, query.getKind()));
        }
        if (query.getMinSize() != null) {
            queryList.add(makeMinSizeQuery(query.getMinSize()));
        }
        if (query.getUri() != null) {
            queryList.add(makeURIQuery(query.getUri()));
        }
        // The status alone picks the range field; the from and to instants may each be null and
        // are checked inside.
        if (query.getEnteredStatus() != null) {
            queryList.add(makeEnteredStatusQuery(query.getEnteredStatus(), query.getEnteredStatusFrom(), query.getEnteredStatusTo()));
        }
        return queryList.toArray(new QueryBuilder[queryList.size()]);
    }

    @Override public QuerySearch createSearch(ESClient queryClient) {
        QuerySearch querySearch = new QuerySearch();
        QueryBuilder filter = QueryUtils.mustQuery(Collections.EMPTY_LIST, queries);
        if (parentIdsFilter != null) {
            // Parent IDs restrict the combined query as a filter rather than joining the list of
            // criteria.
            filter = QueryBuilders.filteredQuery(filter, parentIdsFilter);
        }
        SearchRequestBuilder search = new MetabaseQueryFactory().makeSearchFor(queryClient, "tap", filter, this);
        // Only the result terms are fetched from each hit's source, and nothing is excluded.
        search.setFetchSource(resultTerms.toArray(new String[resultTerms.size()]), null);
        for (FacetBuilder facet : facets)
            search.addFacet(facet);
        querySearch.add(search);
        return querySearch;
    }

    /**
     * Passes the term to addResultTerms before storing the facet, which createSearch later
     * attaches to the search.
     */
    @Override public void addFacet(String term, FacetBuilder facet) {
        addResultTerms(term);
        facets.add(facet);
    }

    /**
     * Matches taps whose "Info" parent has a "Stats" parent with the status time at or after the
     * from instant, if one is given. The upper bound is applied only when a to instant is given.
     */
    private QueryBuilder makeEnteredStatusQuery(StatusTime enteredStatus, Instant enteredStatusFrom, Instant enteredStatusTo) {
        if (enteredStatus == null) {
            return null;
        }
        // The range runs on the status's schema field in epoch milliseconds; with neither bound
        // set it is open at both ends.
        RangeQueryBuilder statsQuery = new RangeQueryBuilder(enteredStatus.field);
        if (enteredStatusFrom != null) {
            statsQuery.from(enteredStatusFrom.getMillis());
        }
        if (enteredStatusTo != null) {
            statsQuery.to(enteredStatusTo.getMillis());
        }
        QueryBuilder infoQuery = new HasParentQueryBuilder("Stats", statsQuery);
        return new HasParentQueryBuilder("Info", infoQuery);
    }

    private QueryBuilder makeURIQuery(String uri) {
        if (uri == null) {
            return null;
        }
        if (uri.contains("*")) {
            return QueryUtils.makeStringQuery(TapSchema.Tap.uri, uri);
        }
        return QueryBuilders.termQuery(TapSchema.Tap.uri, uri);
    }

    private QueryBuilder makeMinSizeQuery(Long minSize) {
        if (minSize == null) {
            return null;
        }
        RangeQueryBuilder rangeQuery = QueryBuilders.rangeQuery(TapSchema.Tap.size);
        // from sets only a lower bound, which Elasticsearch includes by default, so a minSize of
        // 100 matches sizes of 100 and up.
        return rangeQuery.from(minSize);
    }
}
