/*
 * Scans apps whose documents changed in a time window and queues webhook messages for team message
 * rules whose event matches the app's status. processApps first collects the events used by any
 * team rule and turns them into statuses. It then pages through matching apps, maps them to teams
 * through bindings, loads each team's rules and hands qualifying messages to MessageQueueHandler.
 * Rule ids already fired for an app are written to the app document under
 * drivenData.triggeredMsgRules, read back on later scans and skipped there.
 */
package driven.server.webhooks;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import driven.common.DrivenProps;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.core.ESCascadingIndexClient;
import driven.common.es.client.core.ESScopeClient;
import driven.common.es.client.entity.ESEntityClient;
import driven.common.es.client.entity.EntityManager;
import driven.common.util.logging.DrivenLogger;
import driven.management.entity.Binding;
import driven.management.entity.Team;
import driven.management.meta.ProcessType;
import driven.management.schema.AppSchema;
import driven.management.schema.ProcessSchema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHitField;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.StringTerms;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;

@Singleton
public class AppStatusMessagingService {

    /**
     * Field path fetched with each app and written back by updateApps; it holds the ids of rules
     * already fired for that app.
     */
    public static final String TRIGGERED_MSG_RULES_FULL_PATH_PROPERTY = "drivenData.triggeredMsgRules";
    /**
     * Path of the onEvent value inside each team's messageRules, used as both the aggregation name
     * and its field.
     */
    public static final String ON_EVENT_PROPERTY = "messageRules.onEvent";

    /**
     * Receives each scheduled message through put(connId, msgParams).
     */
    @Inject
    MessageQueueHandler msgHandler;

    final EntityManager entityManager;
    final ESCascadingIndexClient cascadingClient;
    final ESEntityClient entityClient;
    final ESScopeClient scopeClient;
    final DrivenProps properties;

    /**
     * All Elasticsearch-backed clients are built from the one injected provider.
     */
    @Inject
    public AppStatusMessagingService(ESClientProvider clientProvider, DrivenProps properties){
        entityManager = new EntityManager(clientProvider);
        cascadingClient = new ESCascadingIndexClient(clientProvider);
        entityClient = new ESEntityClient(clientProvider);
        scopeClient = new ESScopeClient(clientProvider);
        this.properties = properties;
    }

    /**
     * @param since - timestamp from which to check app statuses
     * @return long - last checked timestamp
     */
    public synchronized long processApps(long since){
        // The window end is fixed once, so every page of the paged search covers the same [since,
        // to] range.
        long to = System.currentTimeMillis();
        Map<String, Set<String>> appRules = new HashMap<>();
        try {
            Set<String> statuses = getLookedAfterEvents();
            // No team rule uses any event, so nothing can match and no app query is made.
            if(statuses.isEmpty()) return to;
            final int size = 200;
            int from = 0;
            int loadedBatchSize = 0;
            // Pages by offset until a page comes back short. With 450 matching apps the loop reads
            // 200, 200 and 50, then stops; with exactly 400 it makes a third query that returns
            // nothing.
            do {
                //load batch of apps modified within time frame with statuses interested to us
                Map<String, Map<String, Object>> apps = getModifiedApps(since, to, statuses, size, from);
                loadedBatchSize = apps.size();
                from+=size;
                //load teams assigned to apps and build teamId<->Set<appIds> map
                Map<String, Collection<String>> teamToAppsMap = getBindingsMap(apps.keySet());
                //load message rules applicable to teams
                Map<String, List<Map<String, String>>> teamRules = getMsgRules(teamToAppsMap.keySet());
                //schedule messages and fill appRules
                for(Entry<String, Collection<String>> teamApps : teamToAppsMap.entrySet()){
                    String teamId = teamApps.getKey();
                    // Teams with no message rules were left out of teamRules by getMsgRules.
                    if(teamRules.get(teamId)==null) continue;
                    for(String appId: teamApps.getValue()){
                        Map<String, Object> appProps = apps.get(appId);
                        for(Map<String,String> teamRule : teamRules.get(teamId)){
                            // A rule qualifies when the app's status fits its onEvent and its id
                            // is not yet in the app's stored triggered list.
                            if(AppStatusEventHelper.checkStatusEvent(appProps.get(ProcessSchema.Process.status).toString(), teamRule.get("onEvent"))  //check if appStatus qualifies app for scheduling webhook sending
                               && (appProps.get("drivenData.triggeredMsgRules")==null  //check if the rule has not been triggered for this app yet
                                   || !((List<String>)appProps.get("drivenData.triggeredMsgRules")).contains(teamRule.get(ProcessSchema.Process.id)))) {
                                //prepare base message and scheduling message
                                Map<String, String> msgParams = new HashMap<>();
                                msgParams.put("baseMessage", teamRule.get("template"));
                                // Link back to the app, built from the configured HTTP base URL.
                                msgParams.put("drivenUrl", properties.getHttpUrl() + "/driven/" + appId);
                                if(StringUtils.isNotBlank(teamRule.get("subject"))){
                                    msgParams.put("subject", teamRule.get("subject"));
                                }
                                // Looks up the connection in this thread and queues the message;
                                // the send itself runs on MessageQueueHandler's threads.
                                msgHandler.put(teamRule.get("connId"), msgParams);

                                //track applied rules for each app in order to avoid duplicating message
                                if(appRules.get(appId)==null) appRules.put(appId, new HashSet<String>());
                                // The stored list is copied in before the new id because
                                // updateApps writes the whole set in place of the old field value.
                                if(appProps.get("drivenData.triggeredMsgRules")!=null) appRules.get(appId).addAll((List<String>)appProps.get("drivenData.triggeredMsgRules"));
                                appRules.get(appId).add(teamRule.get(ProcessSchema.Process.id));
                            }
                        }
                    }
                }
            }while(loadedBatchSize==size);
        } catch (Exception e) {
            // On any error the scan returns -1 instead of a window end. The finally block still
            // records rules already queued in this run, so they are not queued again.
            DrivenLogger.LOG.error("error scheduling messages for recent apps", e);
            return -1;
        } finally {
            //update apps with triggered message rules
            if(!appRules.isEmpty()) updateApps(appRules);
        }
        return to;
    }


    /**
     * Aggregates the distinct onEvent values over all team documents and converts them to app
     * statuses. Size 0 means only the term buckets come back, and an absent aggregation yields an
     * empty set.
     */
    private Set<String> getLookedAfterEvents(){
        Set<String> result = new HashSet<>();
        SearchResponse res = entityClient.getClient()
                .prepareSearch(entityClient.indexAlias())
                .setTypes(Team.class.getSimpleName())
                .setQuery(QueryBuilders.matchAllQuery())
                .setSize(0)
                .addAggregation(AggregationBuilders.terms(ON_EVENT_PROPERTY).field(ON_EVENT_PROPERTY))
                .execute().actionGet();
        StringTerms termBuckets = (StringTerms)res.getAggregations().asMap().get(ON_EVENT_PROPERTY);
        if(termBuckets!=null){
            for(Terms.Bucket bucket : termBuckets.getBuckets()){
                result.add(bucket.getKey());
            }
        }
        result = AppStatusEventHelper.resolveToStatuses(result);
        return result;

    }

    /**
     * Returns one page of app documents whose _timestamp falls in [from, to], both ends included,
     * and whose status is in statuses. Results are keyed by document id and hold only the id,
     * status and triggered-rules fields.
     */
    private Map<String, Map<String, Object>> getModifiedApps(long from, long to, Set<String> statuses, int size, int offset){
        Map<String, Map<String, Object>> result = new HashMap<>();
        SearchResponse res = cascadingClient.getClient()
                .prepareSearch(cascadingClient.indexAlias())
                .setTypes(ProcessType.app.name())
                .setQuery(QueryBuilders.boolQuery()
                        .must(QueryBuilders.rangeQuery("_timestamp").from(from).to(to))
                        .must(QueryBuilders.termsQuery(AppSchema.App.status, statuses))
                )
                .addFields(ProcessSchema.Process.id, ProcessSchema.Process.status, TRIGGERED_MSG_RULES_FULL_PATH_PROPERTY)
                .setSize(size)
                .setFrom(offset)
                .execute().actionGet();
        for(SearchHit hit : res.getHits().getHits()){
            Map<String, Object> fieldsMap = new HashMap<>();
            for(Entry<String, SearchHitField> fieldEntry : hit.getFields().entrySet()){
                // The triggered-rules field is multi-valued, so it is kept as the full list of
                // values, while the other fields keep their single value. A field absent from a
                // hit is absent from the map, which processApps reads as no rules triggered yet.
                fieldsMap.put(fieldEntry.getKey(), TRIGGERED_MSG_RULES_FULL_PATH_PROPERTY.equals(fieldEntry.getKey())
                        ?fieldEntry.getValue().getValues():fieldEntry.getValue().getValue());
            }
            result.put(hit.id(), fieldsMap);
        }
        return result;
    }

    /**
     * Inverts the team bindings of the given apps into team id -> set of app ids, and the set
     * drops duplicate bindings. Null or empty input returns an empty map without a lookup.
     */
    private Map<String, Collection<String>> getBindingsMap(Collection<String> appIds) throws IOException {
        Map<String, Collection<String>> res = new HashMap<String, Collection<String>>();
        if(appIds==null || appIds.isEmpty()) return res;
        List<Binding> bindings = entityManager.getTeamBindingsForApps(appIds, null);
        for(Binding binding : bindings){
            if(res.get(binding.getEntityId())==null) res.put(binding.getEntityId(), new HashSet<String>());
            res.get(binding.getEntityId()).add(binding.getAppId());
        }
        return res;
    }

    /**
     * Keys each team's rule list by team id. Teams with null or empty rules are omitted, so a
     * missing key means nothing to send.
     */
    private Map<String, List<Map<String,String>>> getMsgRules(Collection<String> teamIds) throws IOException {
        Map<String, List<Map<String,String>>> result = new HashMap<>();
        List<Team> teams = entityManager.getTeams(new ArrayList(teamIds));
        for(Team team : teams){
            if(team.getMessageRules()==null || team.getMessageRules().isEmpty()) continue;
            result.put(team.getId(),team.getMessageRules());
        }
        return result;
    }

    /**
     * Sends one bulk request holding an upsert per app that sets drivenData.triggeredMsgRules to
     * the given set, routed by app id. If any item failed, it logs the bulk failure message and
     * returns false.
     */
    private boolean updateApps(Map<String, Set<String>> rulesTriggered){
        BulkRequestBuilder bulkRequestBuilder = cascadingClient.getClient().prepareBulk();
        for(Entry<String, Set<String>> appRules : rulesTriggered.entrySet()){
            String type = ProcessType.app.name();
            String id = appRules.getKey();
            Map<String, Object> docUpdProps = new HashMap<>();
            Map<String, Set<String>> drivenDataProperty = new HashMap<>();
            docUpdProps.put("drivenData", drivenDataProperty);
            drivenDataProperty.put("triggeredMsgRules", appRules.getValue());

            String index;
            // In the classic setup apps live behind a time-based alias; otherwise the concrete
            // index holding this id is looked up per app.
            if(cascadingClient.getIndexManager().isClassicSetup()){
                index = cascadingClient.getIndexManager().getTimeBasedIndex(ProcessType.valueOf(type)).getAlias();
            } else {
                index = scopeClient.findIndexForId(ProcessType.valueOf(type), id);
            }

            bulkRequestBuilder.add(cascadingClient.getClient()
                    .prepareUpdate(index,
                            type,
                            id)
                    .setRouting(id)
                    .setDoc(docUpdProps)
                    .setDocAsUpsert(true));
        }

        BulkResponse bulkResponse = bulkRequestBuilder.execute().actionGet();
        if(bulkResponse.hasFailures()) DrivenLogger.LOG.error(bulkResponse.buildFailureMessage());
        return !bulkResponse.hasFailures();
    }
}
