/*
 * Reads and removes Invitation documents in the current index. forUser and forTeam share forField,
 * which pages a term-query search on userId or teamId with growing from offsets and keeps only
 * invitations whose accepted value is still null. count and deleteFor act on every invitation of a
 * team, accepted or not.
 */
package driven.common.es.client.entity;

import driven.common.es.client.ESClientProvider;
import driven.common.es.index.TimeBasedIndex;
import driven.management.entity.Invitation;
import driven.management.entity.Team;
import driven.management.entity.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.elasticsearch.action.WriteConsistencyLevel;
import org.elasticsearch.action.count.CountRequestBuilder;
import org.elasticsearch.action.count.CountResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;

public class InvitationClient extends EntityClient<Invitation> {

	public InvitationClient(ESClientProvider esClientProvider) {
		super(esClientProvider, TimeBasedIndex.IndexType.DRIVEN_ENTITY, Invitation.class.getSimpleName());
	}

	public List<Invitation> forUser(User user) throws IOException
	{
		return forField("userId", user.getId());
	}

	public List<Invitation> forTeam(Team team) throws IOException
	{
		return forField("teamId", team.getId());
	}

	/**
	 * @return number of invitations sent for a team
	 */
	public long count(Team team) throws IOException
	{
		// Counts all invitations for the team, including accepted ones that forTeam leaves out.
		CountRequestBuilder builder = getClient()
				.prepareCount(getIndex())
				.setTypes(getType())
				.setQuery(QueryBuilders.termQuery("teamId", team.getId()));

		return ((CountResponse) builder.execute().actionGet()).getCount();
	}

	private List<Invitation> forField(String field, String id) throws IOException {

		List<Invitation> list = new ArrayList<Invitation>(0);
		SearchRequestBuilder builder = getClient().prepareSearch(getIndex())
				.setTypes(getType())
				.setQuery(QueryBuilders.termQuery(field, id))
				.setFrom(0);

		SearchResponse search = builder.execute().actionGet();
		long total = search.getHits().getTotalHits();
		int count = 0;
		// Accepted invitations still advance count, so the from offset stays aligned with the
		// hits; the empty-page check runs only after a follow-up request.
		while(count < total)
		{
			for (Iterator<SearchHit> itr = search.getHits().iterator(); itr.hasNext();) {
				count++;

				String source = itr.next().getSourceAsString();
				Invitation item = reader.readValue(source);
				// Only invitations never accepted are returned.
				if(item.getAccepted() == null) {
					list.add(item);
				}
			}

			if(count < total)
			{
				search = builder.setFrom(count).execute().actionGet();
				if(search.getHits().getHits().length == 0)
					break;
			}
		}

		return list;
	}

	public void deleteFor(Team team)
	{
		// An empty team issues no delete request.
		if(team.isEmpty())
			return;

		getClient().prepareDeleteByQuery(getIndex())
				.setConsistencyLevel(WriteConsistencyLevel.ALL)
				.setTypes(getType())
				.setQuery(QueryBuilders.termQuery("teamId", team.getId()))
				.execute()
				.actionGet();

	}
	@Override
	public Invitation emptyObject() {
		return Invitation.EMPTY;
	}
}
