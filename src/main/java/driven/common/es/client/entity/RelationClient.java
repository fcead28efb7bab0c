/*
 * Reads and deletes Relation documents in Elasticsearch. Each one links a left entity (leftId,
 * leftType) to a right entity (rightId, rightType), such as a user to a team. Lookups build term
 * queries or filters on those four fields against the index or alias and type supplied by
 * EntityClient. They turn each hit's source back into a Relation with the inherited reader. List
 * methods page by re-running one mutated builder with a growing offset until the reported total is
 * reached, while report methods read facets or aggregations instead of hits.
 */
package driven.common.es.client.entity;

import driven.common.es.ESUtil;
import driven.common.es.client.ESClientProvider;
import driven.common.es.index.TimeBasedIndex;
import driven.management.entity.Entity;
import driven.management.entity.Relation;
import driven.management.entity.Team;
import driven.management.entity.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.WriteConsistencyLevel;
import org.elasticsearch.action.count.CountResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.facet.FacetBuilders;
import org.elasticsearch.search.facet.terms.TermsFacet;
import org.elasticsearch.search.facet.terms.strings.InternalStringTermsFacet;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

public class RelationClient extends EntityClient<Relation> {

    public RelationClient(ESClientProvider esClientProvider) {
        super(esClientProvider, TimeBasedIndex.IndexType.DRIVEN_ENTITY, Relation.class.getSimpleName());
    }


    /**
     * Matches the user only on the left side, so the result holds relations to right entities of
     * any type, not just teams.
     */
    public List<Relation> forUser(User user) throws IOException {
        return forIdentityIds("leftId", user.getId());
    }


    /**
     * Matches the team only on the right side, so members of any left type are returned, not just
     * users.
     */
    public List<Relation> forTeam(Team team) throws IOException {
        return forIdentityIds("rightId", team.getId());
    }

    //check only for user type
    public long userCount(Team team) throws IOException {
        // Both clauses are must, so a relation counts only when its rightId is the team and its
        // left side is a user.
        return count(QueryBuilders.boolQuery().must(QueryBuilders.termQuery("rightId", team.getId()))
                .must(QueryBuilders.termQuery("leftType", Entity.Type.user.name())));
    }


    /**
     * Narrows in memory instead of issuing a second query: it loads every relation where the user
     * is on the left, then keeps those whose rightId equals the team id.
     */
    public List<Relation> forUserForTeam(User user, Team team) throws IOException {
        List<Relation> relations = forUser(user);
        if (relations.size() == 0) {
            return relations;
        }
        List<Relation> finalList = new ArrayList<>();

        for (Relation rel : relations) {
            if (rel.getRightId().equals(team.getId())) {
                finalList.add(rel);
            }
        }
        return finalList;
    }

    /**
     * A terms query matches a document whose field equals any one of the given ids. Sorting by
     * that field and then by id keeps the order the same across the repeated requests, so stepping
     * the offset neither skips nor repeats hits.
     */
    protected List<Relation> forIdentityIds(String field, String... id) throws IOException {

        List<Relation> list = new ArrayList<>(0);
        // The page size is the number of ids, capped at 1000. With one id the size is 1, so a user
        // with 5 relations is fetched in 5 requests; with 2500 ids each page holds 1000.
        SearchRequestBuilder builder = getClient().prepareSearch(getIndex())
                .setTypes(getType())
                .setSize(id.length > 1000 ? 1000 : id.length)
                .addSort(field, SortOrder.ASC)
                .addSort("id", SortOrder.ASC)
                .setQuery(QueryBuilders.termsQuery(field, id))
                .setFrom(0);
        SearchResponse search = builder.execute().actionGet();
        long total = search.getHits().getTotalHits();
        int count = 0;

        // Each pass consumes one page and advances count by the hits read, so the offset for the
        // next request is the number already collected.
        while (count < total) {
            // Stops if a page comes back empty before count reaches total, for example when
            // documents were removed between requests, so the loop cannot spin forever.
            if (search.getHits().getHits().length == 0) {
                break;
            }
            for (Iterator<SearchHit> itr = search.getHits().iterator();itr.hasNext();) {
                count++;
                String source = itr.next().getSourceAsString();
                Relation item = reader.readValue(source);
                list.add(item);
            }
            if (count < total) {
                // setFrom changes the shared builder in place, so the query, types, size and sort
                // from the first request are reused.
                search = builder.setFrom(count).execute().actionGet();
            }
        }
        return list;
    }

    /**
     * The check is one-directional: left must be stored as leftId and right as rightId, so
     * swapping the arguments tests a different relation. It uses the count API, so no documents
     * are loaded.
     */
    protected boolean areRelated(Entity left, Entity right) throws IOException {
        TermQueryBuilder leftIdFieldQuery = QueryBuilders.termQuery("leftId", left.getId());
        TermQueryBuilder rightIdFieldQuery = QueryBuilders.termQuery("rightId", right.getId());
        CountResponse count = getClient().prepareCount(getIndex()).setTypes(getType()).
                setQuery(QueryBuilders.filteredQuery(leftIdFieldQuery, FilterBuilders.queryFilter(rightIdFieldQuery))).execute().actionGet();

        return (count.getCount() > 0);
    }

    @Override
    public Relation emptyObject() {
        // Shared sentinel returned in place of null, for example by
        // orderedFirstUserRelationForTeam when a team has no user relations.
        return Relation.EMPTY;
    }

    /**
     * Maps each team id to the number of user-to-team relations pointing at it. The facet size is
     * the total count of relation documents of every kind, which is an upper bound on distinct
     * team ids, so no team is cut off. The long count is narrowed to int.
     */
    public Map teamMembershipCountReport() {
        int count = (int) count();
        SearchResponse response = getClient().prepareSearch(getIndex()).setTypes(getType())
                .setQuery(QueryBuilders.boolQuery().must(QueryBuilders.termQuery("rightType", Entity.Type.team.name()))
                        .must(QueryBuilders.termQuery("leftType", Entity.Type.user.name())))
                .addFacet(FacetBuilders.termsFacet("teamCounts").field("rightId").size(count))
                .setFrom(0).setSize(count)
                .execute().actionGet();

        // Entries are cast to string term entries because the faceted rightId values are strings;
        // the key is the term text and the value its document count.
        TermsFacet facet = (TermsFacet) response.getFacets().facet(TermsFacet.class, "teamCounts");
        Map<String, Integer> map = new HashMap<>();
        for (Object o : facet.getEntries()) {
            InternalStringTermsFacet.TermEntry item = (InternalStringTermsFacet.TermEntry) o;
            map.put(item.getTerm().string(), item.getCount());
        }
        return map;

    }

    /**
     * Only user-to-team relations are counted. setSize(0) returns no hits, and terms size 0 asks
     * this Elasticsearch version for every leftId bucket. The method returns the parsed entry
     * stored under the aggregation name teamCount.
     */
    public Map<String, Map<String,Object>> userTeamMembershipCountReport() {
        SearchRequestBuilder builder = getClient().prepareSearch(getAlias())
                .setTypes(getType()).setQuery(QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(),
                        FilterBuilders.boolFilter().must(FilterBuilders.termFilter("leftType", Entity.Type.user.name()))
                                .must(FilterBuilders.termFilter("rightType", Entity.Type.team.name())))).setSize(0)
                .addAggregation(AggregationBuilders.terms("teamCount").size(0).field("leftId"));

        SearchResponse response = builder.execute().actionGet();
        Map<String, Map<String, Map<String, Object>>> resultMap = ESUtil.parseAggregations(response.getAggregations());

        return resultMap.get("teamCount");
    }

    /**
     * Removes every relation whose right side is the team, whatever the left type. An empty team
     * is skipped before any request is sent. Consistency level ALL requires all shard copies to be
     * available before the delete runs.
     */
    public void deleteFor(Team team) {
        if (team.isEmpty()) {
            return;
        }
        getClient().prepareDeleteByQuery(getIndex()).setConsistencyLevel(WriteConsistencyLevel.ALL).setTypes(getType()).
                setQuery(QueryBuilders.termQuery("rightId", team.getId())).execute().actionGet();
    }

    /**
     * Sorting by created in descending order puts the newest user membership first; Relation.EMPTY
     * is returned when the team has none.
     */
    public Relation mostRecentUserRelationForTeam(Team team) throws IOException {
        return orderedFirstUserRelationForTeam(team, SortOrder.DESC);
    }


    /**
     * Only the first hit of the sorted response is read, so the order argument decides whether the
     * earliest or the latest relation comes back.
     */
    private Relation orderedFirstUserRelationForTeam(Team team, SortOrder order) throws IOException {

        TermQueryBuilder matchTeamId = QueryBuilders.termQuery("rightId", team.getId());
        TermQueryBuilder filterUserType = QueryBuilders.termQuery("leftType", Entity.Type.user.name());

        SearchResponse response = getClient().prepareSearch(getIndex()).setTypes(getType()).
                setQuery(QueryBuilders.filteredQuery(matchTeamId, FilterBuilders.queryFilter(filterUserType))).
                addSort(SortBuilders.fieldSort("created").order(order)).execute().actionGet();

        if (response.getHits().totalHits() < 1) {
            return Relation.EMPTY;
        } else {
            return reader.readValue(response.getHits().getAt(0).getSourceAsString());
        }
    }

    /**
     * Buckets user-to-team relations that have a created field by rightId, with a max
     * sub-aggregation on created for each team. No hits are returned, and terms size 0 asks for
     * all team buckets.
     */
    public Aggregations teamMaxUserCreatedDate(Collection<String> teamIds) {

        BoolFilterBuilder filterBuilders = FilterBuilders.boolFilter().
                must(FilterBuilders.termFilter("leftType", Entity.Type.user.name()))
                .must(FilterBuilders.termFilter("rightType", Entity.Type.team.name()))
                .must(FilterBuilders.existsFilter("created"));

        SearchRequestBuilder builder = getClient().prepareSearch(getAlias()).setTypes(getType()).
                setQuery(QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), filterBuilders)).setSize(0).
                addAggregation(AggregationBuilders.terms("teams").size(0).field("rightId")
                        .subAggregation(AggregationBuilders.max("max").field("created")));

        if (teamIds != null) {
            builder.setPostFilter(FilterBuilders.inFilter("rightId", new Object[]{teamIds}));
        }

        SearchResponse response = builder.execute().actionGet();

        return response.getAggregations();

    }

    /**
     * Returns the relations linking this user on the left to any team on the right. No size is
     * set, so each request uses the engine's default page size (10), and a user in 25 teams takes
     * three requests.
     */
    public List<Relation> getTeamRelationsForUser(User user) throws IOException {

        List<Relation> relations = new ArrayList<>();

        TermQueryBuilder matchUserId = QueryBuilders.termQuery("leftId", user.getId());
        TermQueryBuilder filterTeamType = QueryBuilders.termQuery("rightType", Entity.Type.team.name());

        SearchRequestBuilder builder = getClient().prepareSearch(getIndex()).setTypes(getType()).
                setQuery(QueryBuilders.filteredQuery(matchUserId, FilterBuilders.queryFilter(filterTeamType))).
                setFrom(0);

        SearchResponse search = builder.execute().actionGet();
        long total = search.getHits().getTotalHits();
        int count = 0;

        while (count < total) {
            if (search.getHits().getHits().length == 0) {
                break;
            }
            for (SearchHit hit : search.getHits()) {
                count++;
                String source = hit.getSourceAsString();
                Relation item = reader.readValue(source);
                relations.add(item);
            }
            if(count<total){
                search = builder.setFrom(count).execute().actionGet();
            }
        }

        return relations;
    }

    /**
     * Matches relations whose rightId is any of the given ids and whose right side is a team. A
     * null type leaves the left side unrestricted; otherwise only that left type is kept.
     */
    public List<Relation> getRelationsForTeams(Entity.Type type, String... teamId) throws IOException {

        List<Relation> relations = new ArrayList<>();

        BoolFilterBuilder fb = FilterBuilders.boolFilter()
                .must(FilterBuilders.termsFilter("rightId", teamId))
                .must(FilterBuilders.termFilter("rightType", Entity.Type.team.name()));

        if (type != null) {
            fb.must(FilterBuilders.termFilter("leftType", type.name()));
        }
        SearchRequestBuilder builder = getClient().prepareSearch(getIndex()).setTypes(getType()).
                setQuery(QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), fb)).
                setFrom(0);

        SearchResponse search = builder.execute().actionGet();
        long total = search.getHits().getTotalHits();
        int count = 0;

        // Same paging as in forIdentityIds: stop at the reported total or at the first empty page.
        while (count < total) {
            if (search.getHits().getHits().length == 0) {
                break;
            }
            for (SearchHit hit : search.getHits()) {
                count++;
                String source = hit.getSourceAsString();
                Relation item = reader.readValue(source);
                relations.add(item);
            }
            if(count<total){
                search = builder.setFrom(count).execute().actionGet();
            }
        }

        return relations;
    }
}
