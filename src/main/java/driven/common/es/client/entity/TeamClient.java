/*
 * Looks up Team documents: the ids of teams with a given appDiscoverability value, and team lists
 * that can leave out teams marked deleted.
 */
package driven.common.es.client.entity;

import driven.common.es.client.ESClientProvider;
import driven.common.es.index.TimeBasedIndex;
import driven.management.entity.Team;
import driven.management.schema.ProcessSchema;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;

public class TeamClient extends EntityClient<Team> {

	public TeamClient(ESClientProvider  esClientProvider) {
		super(esClientProvider, TimeBasedIndex.IndexType.DRIVEN_ENTITY,Team.class.getSimpleName());
	}

	@Override
	public Team emptyObject() {
		return Team.EMPTY;
	}
	
	/**
	 * Runs a count first, then a search sized to exactly that count, so one page holds every
	 * match. A count of zero returns an empty set without a second search. Only the id field from
	 * ProcessSchema.Process is fetched from each source.
	 */
	public Set<String> getIdsForDiscoverability(Boolean value){
		QueryBuilder query = QueryBuilders.termQuery("appDiscoverability", value);
		long size = count(query);
		if(size == 0){
			return new HashSet<>();
		}
		SearchResponse search = getClient().prepareSearch(getIndex()).setTypes(getType()).setSize((int) size).setQuery(query)
		.setFetchSource(ProcessSchema.Process.id, null).execute().actionGet();
		Set<String> ids = new HashSet<>((int)search.getHits().getTotalHits());
		for(SearchHit hit : search.getHits().getHits()){
			ids.add((String) hit.getSource().get(ProcessSchema.Process.id));
		}
		return ids;
	}

    /**
     * When includeDeleted is true the inherited unfiltered list is used. Otherwise mustNot drops
     * only teams whose deleted is true, so teams with no deleted field are kept.
     */
    public List<Team> list(boolean includeDeleted) throws IOException {
        if (includeDeleted) {
            return list();
        }
        SearchRequestBuilder search = getClient()
                .prepareSearch(getAlias()).setTypes(getType()).
                        setQuery(
                                QueryBuilders.boolQuery()
                                        .mustNot(QueryBuilders.termQuery("deleted", true))

                        );
        return list(search);
    }
}
