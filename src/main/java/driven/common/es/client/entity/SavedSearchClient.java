/*
 * Lists and counts SavedSearch documents through the alias. list either restricts to the user's
 * own searches or widens to a union with public ones and explicitly given ids, then applies
 * optional sorting and from and count paging before handing the builder to the inherited load.
 */
package driven.common.es.client.entity;

import driven.common.es.client.ESClientProvider;
import driven.common.es.index.TimeBasedIndex;
import driven.management.entity.SavedSearch;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.elasticsearch.action.count.CountRequestBuilder;
import org.elasticsearch.action.count.CountResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.sort.SortOrder;

public class SavedSearchClient extends EntityClient<driven.management.entity.SavedSearch> {

	public SavedSearchClient(ESClientProvider  esClientProvider) {
		super(esClientProvider, TimeBasedIndex.IndexType.DRIVEN_ENTITY,SavedSearch.class.getSimpleName());
	}

	@Override
	public SavedSearch emptyObject() {
		return SavedSearch.EMPTY;
	}

    public List<SavedSearch> list(String userId,
                                  String sortBy, boolean ascending,
                                  int from, int count, boolean all, Set<String> ids
    ) throws IOException {

        QueryBuilder qb = QueryBuilders.termQuery("createdById", userId);

        // A bool query made only of should clauses matches a document that satisfies at least one
        // of them. With all set and ids {a, b}, the result is the user's searches plus public
        // searches plus a and b.
        if (all) {
            BoolQueryBuilder bqb = QueryBuilders.boolQuery();
            bqb.should(qb);
            bqb.should(QueryBuilders.termQuery("publicAccess", true));
            // The ids clause is added only for a non-empty set, so a null or empty set just leaves
            // the owner and public clauses.
            if(ids!=null && !ids.isEmpty()) {
                bqb.should(QueryBuilders.idsQuery(getType()).ids(ids.toArray(new String[ids.size()])));
            }

            qb = bqb;
        }

        SearchRequestBuilder builder = getClient().prepareSearch(getAlias()).setTypes(getType()).
                setQuery(qb).setSize(count).setFrom(from);

        // Without sortBy no sort is added, and hits keep the engine's default score order.
        if (sortBy != null) {
            builder.addSort(sortBy, ascending ? SortOrder.ASC : SortOrder.DESC);
        }
        return super.load(builder);
    }

    /**
     * Counts how many of the given ids were created by this user, since both clauses must match.
     * ids must not be null.
     */
    public long getESRecordsCount(Set<String> ids, String userId) {

        CountRequestBuilder builder = getClient().prepareCount(getAlias()).setTypes(getType()).
                setQuery(
                        QueryBuilders.boolQuery()
                                .must(QueryBuilders.termQuery("createdById", userId))
                                .must(QueryBuilders.idsQuery(getType()).ids(ids.toArray(new String[0])))
                );

        CountResponse response = builder.execute().actionGet();

        return response.getCount();
    }
}
