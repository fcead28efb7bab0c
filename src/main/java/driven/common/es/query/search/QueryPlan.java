package driven.common.es.query.search;

import java.util.Map;

/**
 * Base class for all query plans that contains the
 * actual {@link driven.common.es.query.search.SearchQuery} query as well filters derived
 * from queried collections and the associated logic to write the query and filters.
 */
public abstract class QueryPlan<C> {
    protected final SearchQuery searchQuery;
    protected final Map<String, String> collectionFilters;

    /**
     * Both references are stored as given; toString later requires collectionFilters to be
     * non-null.
     */
    public QueryPlan(SearchQuery searchQuery, Map<String, String> collectionFilters) {
        this.searchQuery = searchQuery;
        this.collectionFilters = collectionFilters;
    }

    public SearchQuery getSearchQuery() {
        return searchQuery;
    }

    public Map<String, String> getCollectionFilters() {
        return collectionFilters;
    }

    /**
     * The client type C is left to each plan so a plan can build its iterator against whichever
     * search client it targets.
     */
    abstract public SearchIterator createSearchIterator(C client);

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Plan{");
        sb.append("search=").append(searchQuery.getQueryString());
        if (!collectionFilters.isEmpty()) {
            sb.append(", collectionFilters=").append(collectionFilters);
        }
        sb.append('}');
        return sb.toString();
    }
}
