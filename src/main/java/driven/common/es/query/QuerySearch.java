/*
 * Gathers search request builders in insertion order; getSearches returns the live list, not a
 * copy.
 */
package driven.common.es.query;

import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.action.search.SearchRequestBuilder;

public class QuerySearch {

    private List<SearchRequestBuilder> searches = new ArrayList<SearchRequestBuilder>();

    public List<SearchRequestBuilder> getSearches() {
        return searches;
    }

    public void add(SearchRequestBuilder searchRequestBuilder) {
        searches.add(searchRequestBuilder);
    }
}
