package driven.common.es.query.search;

import driven.common.es.response.search.SearchResult;

/**
 * Drives a search for unique resources by performing
 * queries in series.
 *
 */
public interface SearchIterator<SS extends SearchSession, EP, ER, SR extends SearchResult> {
    boolean hasNext();

    /**
     * The response passed in is the one to fill or extend; callers should loop while hasNext is
     * true, passing the same session so team lookups stay cached.
     */
    SR next(SS session, QueryExecutor<EP, ER> executor, SR response);
}
