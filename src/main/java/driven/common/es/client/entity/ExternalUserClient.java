/*
 * Finds users stored under the ExternalUser mapping type. Lookups by name or email return the
 * first hit of a search on the current index, or User.EMPTY when nothing matches, and a substring
 * search over both fields pages through list.
 */
package driven.common.es.client.entity;

import driven.common.es.client.ESClientProvider;
import driven.common.es.index.TimeBasedIndex;
import static driven.common.util.logging.DrivenLogger.LOG;
import driven.management.entity.User;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilders;

public class ExternalUserClient extends EntityClient<User> {

	public ExternalUserClient(ESClientProvider esClientProvider) {
		super(esClientProvider, TimeBasedIndex.IndexType.DRIVEN_ENTITY, "ExternalUser");
	}

	/**
	 * Any exception, including a search failure or an unparsable source, is logged and turned into
	 * User.EMPTY, so callers cannot tell an error from a missing user.
	 */
	public User named(String name)
	{
		try {

			SearchResponse search = getClient().prepareSearch(getIndex())
					.setTypes(getType())
					.setQuery(QueryBuilders.termQuery("name", name))
					.execute()
					.actionGet();

			// When several users share the name, only a warning is logged and the first hit of the
			// response is returned.
			long hits = search.getHits().getTotalHits();
			if(hits == 0)
				return emptyObject();
			else if(hits > 1)
			{
				LOG.warn("more than one use with name {}", name);
			}

			//take the first element.
			return reader.readValue(search.getHits().getAt(0).sourceAsString());
		} catch (Exception e) {
			LOG.error("error getting user by name", e);
			return emptyObject();
		}
	}

	public User withEmail(String email) {
		try {
			// Matches the email through a post filter rather than a query; the hit handling below
			// is the same as in named.
			SearchResponse search = getClient().prepareSearch(getIndex())
					.setTypes(getType())
					.setPostFilter(FilterBuilders.termFilter("email", email))
					.setFrom(0)
					.execute()
					.actionGet();

			long hits = search.getHits().getTotalHits();
			if(hits == 0)
				return emptyObject();
			else if(hits > 1)
			{
				LOG.warn("more than one user with email {}", email);
			}

			//take the first element.
			return reader.readValue(search.getHits().getAt(0).sourceAsString());
		} catch (Exception e) {
			LOG.error("error getting user by email", e);
			return emptyObject();
		}
	}

	public List<User> inNameOrEmail(String searchToken) throws IOException {
		// Wraps the token for a contains match on either field, so "ann" becomes "*ann*"; a null
		// token becomes "*null*".
		searchToken = "*" + searchToken + "*";

		SearchRequestBuilder search = getClient().prepareSearch(getAlias())
				.setTypes(getType())
				.setQuery(QueryBuilders.boolQuery()
								.should(QueryBuilders.wildcardQuery("name", searchToken))
								.should(QueryBuilders.wildcardQuery("email", searchToken)))
				.setFrom(0);

		return list(search);
	}

	@Override
	public User emptyObject() {
		return User.EMPTY;
	}
}
