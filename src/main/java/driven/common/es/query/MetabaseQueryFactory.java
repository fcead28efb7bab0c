package driven.common.es.query;

import driven.common.es.client.ESClient;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.index.query.QueryBuilder;

/** Makes searches over the documents of the meta data base (the client's index alias). */
public class MetabaseQueryFactory {

    /** A search of the given document type, paged as the filter's query asks. */
    public SearchRequestBuilder makeSearchFor(ESClient client, String type, QueryBuilder query, Filter filter) {
        return client.getClient().prepareSearch(client.indexAlias())
                .setSearchType(SearchType.QUERY_THEN_FETCH)
                .setTypes(type)
                .setQuery(query)
                .setFrom(filter.query.getResultFrom())
                .setSize(filter.query.getResultSize());
    }
}
