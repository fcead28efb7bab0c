/*
 * Reads, writes and aggregates Elasticsearch documents that link an app id to an entity such as a
 * team, stored in the DRIVEN_GENERAL index. Lookups build term or filter queries against the alias
 * and pass them to the inherited list and count helpers, while the aggregation methods return raw
 * Elasticsearch results to the caller. Writes index each binding as a child whose parent is its
 * app id, so create and batchInsert need appId set. Deletes run delete-by-query on appId or
 * entityId, and deDupBindings finds repeated app/team pairs through nested term aggregations
 * before deleting the extras in bulk.
 */
package driven.common.es.client.entity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;

import driven.common.es.ESUtil;
import driven.common.es.client.ESClientProvider;
import driven.common.es.index.TimeBasedIndex;
import driven.management.entity.Binding;
import driven.management.entity.Entity;
import driven.management.entity.Team;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.count.CountResponse;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.AndFilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogram;
import org.elasticsearch.search.aggregations.bucket.terms.StringTerms;
import org.elasticsearch.search.sort.SortOrder;

public class BindingClient extends EntityClient<Binding> {

    @Inject
    public BindingClient(final ESClientProvider pEsClientProvider) {
        // The document type is the simple class name, Binding, so every query in this class reads
        // and writes only that type within the DRIVEN_GENERAL index.
        super(pEsClientProvider, TimeBasedIndex.IndexType.DRIVEN_GENERAL, Binding.class.getSimpleName());
    }

    public List<Binding> forIdentity(final Entity pIdentity)
            throws IOException {
        // A term query on entityId matches the identity's id exactly, without analysis; setFrom(0)
        // starts at the first hit and no size is set here.
        SearchRequestBuilder builder = getClient().prepareSearch(getAlias()).setTypes(getType())
                .setQuery(QueryBuilders.termQuery("entityId", pIdentity.getId()))
                .setFrom(0);
        return list(builder);
    }

    public List<Binding> forAppId(final String pAppId)
            throws IOException {
        SearchRequestBuilder search = getClient().prepareSearch(getAlias()).setTypes(getType())
                .setQuery(QueryBuilders.termQuery("appId", pAppId))
                .setFrom(0);
        return list(search);
    }

    public List<Binding> teamsForAppIds(final Collection<String> pAppIds,
    final Collection<String> pEntityIds)
            throws IOException {
        // All conditions must hold: the app id is in pAppIds, entityType is exactly "team", and,
        // when pEntityIds is given, entityId is in it; null for pEntityIds leaves the teams
        // unrestricted.
        final AndFilterBuilder filterBuilder = FilterBuilders.andFilter()
                .add(FilterBuilders.inFilter("appId", pAppIds))
                .add(FilterBuilders.termFilter("entityType", "team"));
        if(pEntityIds != null) {
            filterBuilder.add(FilterBuilders.inFilter("entityId", pEntityIds));
        }
        SearchRequestBuilder search = getClient().prepareSearch(getAlias()).setTypes(getType())
                .setQuery(QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), filterBuilder))
                .addSort("id", SortOrder.ASC);
        return list(search, 100);
    }

    public long count(final Entity... pEntities) throws IOException {
        // A TreeSet drops duplicate ids, so passing the same entity twice counts its bindings only
        // once.
        Set<String> ids = new TreeSet<String>();
        for (Entity entity : pEntities) {
            ids.add(entity.getId());
        }
        return count("entityId", ids);
    }

    public boolean bindingExists(final String pAppId, final Entity pEntityId) throws IOException {
        TermQueryBuilder leftIdFieldQuery = QueryBuilders.termQuery("appId", pAppId);
        // The app id is the query and the entity id a filter on it, so a document must match both;
        // pEntityId must not be null because its getId is called.
        TermQueryBuilder rightIdFieldQuery = QueryBuilders.termQuery("entityId", pEntityId.getId());
        CountResponse count = getClient().prepareCount(getAlias())
                .setTypes(getType())
                .setQuery(QueryBuilders.filteredQuery(leftIdFieldQuery, FilterBuilders.queryFilter(rightIdFieldQuery)))
                .execute().actionGet();
        // Any count above zero reports the binding as present, including pairs stored more than
        // once that deDupBindings would remove.
        return count.getCount() > 0;
    }

    public Map<String, Aggregation> getMinMaxBindingDatesForTeam(String pTeamId) throws IOException {
        // Size 0 returns no hits, only the smallest and largest created value among bindings whose
        // entityId equals pTeamId; the returned map is keyed "min" and "max".
        SearchResponse response = getClient()
                .prepareSearch(getAlias())
                .setTypes(getType())
                .setQuery(QueryBuilders.filteredQuery(null, FilterBuilders.termFilter("entityId", pTeamId)))
                .setSize(0)
                .addAggregation(AggregationBuilders.min("min").field("created"))
                .addAggregation(AggregationBuilders.max("max").field("created"))
                .execute().actionGet();
        return response.getAggregations().getAsMap();
    }

    @Override
    public Binding create(final Binding pBinding)
            throws IOException {
        String json = writer.writeValueAsString(pBinding);
        // Each binding is indexed as a child of its app document, so the appId is used as the
        // parent and decides routing; the refresh lets the next bindingExists count see it.
        IndexResponse response = getClient().prepareIndex(pBinding.getIndex(), getType(), pBinding.getId()).setParent(pBinding.getAppId())
                .setSource(json).setRefresh(true).execute().actionGet();
        // The returned Binding is parsed back from the JSON that was sent, not from the index
        // response.
        return reader.readValue(json);
    }

    public boolean batchInsert(List<Binding> pBindings)
            throws IOException{
        // Serializes with a fresh ObjectMapper instead of the inherited writer, and unlike create
        // sets no refresh, so new bindings may not show up in searches right away.
        ObjectMapper mapper = new ObjectMapper();
        List<IndexRequestBuilder> indexRequestBuilders = new ArrayList<IndexRequestBuilder>(pBindings.size());
        for(Binding binding : pBindings){
            IndexRequestBuilder request = esClientProvider.get().prepareIndex(binding.getIndex(), getType(), binding.getId()).setParent(binding.getAppId())
                    .setSource(mapper.writeValueAsString(binding));
            indexRequestBuilders.add(request);
        }

        BulkRequestBuilder bulkRequestBuilder = esClientProvider.get().prepareBulk();
        for (IndexRequestBuilder curIndexRequestBuilder: indexRequestBuilders) {
            bulkRequestBuilder.add(curIndexRequestBuilder);
        }
        // One bulk call is sent for the whole list; a failure on any single item makes the method
        // return false even if the others were indexed.
        BulkResponse bulkResponse = bulkRequestBuilder.execute().actionGet();
        return !bulkResponse.hasFailures();
    }

    @Override
    public Binding emptyObject() {
        return Binding.EMPTY;
    }

    public StringTerms teamAppCounts(final Collection<String> pTeamIds) {
        // Only documents with entityType team, limited to pTeamIds unless it is null, are bucketed
        // by entityId; size(0) asks for every term rather than the top few. A team id on three
        // bindings yields a bucket with doc count 3.
        SearchRequestBuilder builder = getClient()
                .prepareSearch(getAlias()).setTypes(getType())
                .setQuery(QueryBuilders.filteredQuery(QueryBuilders.termQuery("entityType", "team"),
                        pTeamIds != null ? FilterBuilders.inFilter("entityId", pTeamIds) : null))

                .addAggregation((AggregationBuilders.terms("teamCounts").field("entityId")).size(0));

        final SearchResponse response = builder.execute().actionGet();
        return response.getAggregations().get("teamCounts");
    }

    public DateHistogram dateHistogram(final DateHistogram.Interval pInterval)
    {
        // Every binding is bucketed by its created date at the given interval; the hits are
        // ignored and only the dateHistogram aggregation is returned.
        final SearchResponse response = getClient().prepareSearch(getAlias())
                .setTypes(getType())
                .setQuery(QueryBuilders.matchAllQuery())
                .addAggregation(AggregationBuilders.dateHistogram("dateHistogram").field("created").interval(pInterval))
                .execute().actionGet();

        return (DateHistogram) response.getAggregations().get("dateHistogram");
    }

    public void deleteFor(final Team team) {
        // An empty team returns early, so no delete-by-query runs for its id.
        if(team.isEmpty()) return ;
        getClient().prepareDeleteByQuery(getAlias()).setTypes(getType())
                .setQuery(QueryBuilders.termQuery("entityId", team.getId()))
                .execute().actionGet();
    }

    public void deleteForAppId(final String pAppId) {
        // Deletes across the alias; the overload lets callers target one concrete index instead.
        deleteForAppId(pAppId, getAlias());
    }

    public void deleteForAppId(final String pAppId, final String pIndex) {
        // A null or empty app id returns early instead of issuing a delete-by-query on it.
        if(pAppId == null || pAppId.isEmpty()) return;
        getClient().prepareDeleteByQuery(pIndex).setTypes(getType())
                .setQuery(QueryBuilders.termQuery("appId", pAppId))
                .execute().actionGet();
    }

    // Keeps the first binding of each app/team pair and deletes the remaining duplicates.
    public int deDupBindings() {
        List<String> bindingIdsToDelete = new ArrayList<String>();
        // The total document count sizes the app terms aggregation so that no app with duplicates
        // is cut from the buckets.
        Long totalRecordsCount = getClient().prepareCount(getAlias())
                .setTypes(getType())
                .execute().actionGet().getCount();

        // minDocCount 2 at the app and team levels keeps only pairs bound at least twice, and the
        // innermost terms on id list the binding ids within each pair.
        SearchRequestBuilder builder = getClient().prepareSearch(getAlias()).setTypes(getType())
                .setSize(0)
                .addAggregation(AggregationBuilders.terms("app").field("appId")
                        .size(totalRecordsCount.intValue())
                        .minDocCount(2l)
                        .subAggregation(
                                AggregationBuilders.terms("team").field("entityId")
                                        .minDocCount(2l)
                                        .subAggregation(AggregationBuilders.terms("bindingId").field("id"))));

        final SearchResponse response = builder.execute().actionGet();
        // The parsed aggregations are read as nested maps: app id to a team map, and team id to a
        // map keyed by binding id.
        Map<String, Map<String, Object>> apps = (Map<String, Map<String, Object>>)ESUtil.parseAggregations(response.getAggregations()).get("app");
        for (Map<String, Object> appTeams : apps.values()) {
            for (Object appTeamBindings : appTeams.values()) {
                Map<String, Object> bindings = (Map<String, Object>) appTeamBindings;
                if (bindings.size() > 1) {
                    Iterator<String> bindingIdItr = bindings.keySet().iterator();
                    // The first key is skipped and kept, and every later id is queued; for ids b1,
                    // b2 and b3 under one pair, with b1 first, b2 and b3 are deleted and the count
                    // grows by 2.
                    bindingIdItr.next();
                    while (bindingIdItr.hasNext()) {
                        bindingIdsToDelete.add(bindingIdItr.next());
                    }
                }
            }
        }
        deleteBulk(bindingIdsToDelete.toArray(new String[]{}));
        // Returns the number of ids handed to deleteBulk, not a count confirmed by the index.
        return bindingIdsToDelete.size();
    }
}
