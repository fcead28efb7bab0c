/*
 * Stores Key entities in the entity index and finds or deletes them by the entityId they belong
 * to. forIdentity takes the term search built by findKeysForIdentity against the alias and pages
 * through every hit. deleteFor instead runs a delete-by-query on the current index only, so keys
 * reachable only through the alias are listed but not deleted.
 */
package driven.common.es.client.entity;

import driven.common.es.client.ESClientProvider;
import driven.common.es.index.TimeBasedIndex;
import driven.management.entity.Entity;
import driven.management.entity.Key;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.elasticsearch.action.WriteConsistencyLevel;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;

public class KeyClient extends EntityClient<Key> {

	public KeyClient(ESClientProvider esClientProvider) {
		super(esClientProvider, TimeBasedIndex.IndexType.DRIVEN_ENTITY, Key.class.getSimpleName());
	}

	/**
	 * Collects every key for the entity by paging with from=count until the total is reached.
	 */
	public List<Key> forIdentity(Entity identity) throws IOException {

		List<Key> list = new ArrayList<Key>(0);
		SearchRequestBuilder builder = findKeysForIdentity(identity);

		SearchResponse search = builder.execute().actionGet();
		long total = search.getHits().getTotalHits();
		int count = 0;
		while(count < total)
		{
			// An empty page ends the loop; otherwise setFrom(count) would repeat the same request
			// forever when total exceeds the hits returned.
			if(search.getHits().getHits().length == 0)
				break;
			for (Iterator<SearchHit> itr = search.getHits().iterator(); itr.hasNext();) {
				count++;
				String source = itr.next().getSourceAsString();
				Key item = reader.readValue(source);
				list.add(item);
			}

			if(count < total)
			{
				// No size is set, so pages use the server default; for example, pages of 10 and a
				// total of 25 take requests at from 0, 10 and 20.
				search = builder.setFrom(count).execute().actionGet();
			}
		}

		return list;
	}

	/**
	 * Builds a new builder on each call, because forIdentity changes its from value while paging.
	 */
	protected SearchRequestBuilder findKeysForIdentity(Entity identity) throws IOException {
		SearchRequestBuilder builder = getClient().prepareSearch(getAlias())
				.setTypes(getType())
				.setQuery(QueryBuilders.termQuery("entityId", identity.getId()))
														.setFrom(0);
		return builder;
	}

	@Override
	public Key emptyObject() {
		return Key.EMPTY;
	}

	public void deleteFor(Entity entity)
	{
		// Skipping the empty entity keeps its id from matching and deleting keys.
		if(entity.isEmpty())
			return;

		getClient().prepareDeleteByQuery(getIndex())
				.setConsistencyLevel(WriteConsistencyLevel.ALL)
				.setTypes(getType())
				.setQuery(QueryBuilders.termQuery("entityId", entity.getId()))
				.execute()
				.actionGet();
	}
}
