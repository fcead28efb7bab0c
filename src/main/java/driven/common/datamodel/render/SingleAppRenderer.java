/*
 * Builds the response for one app's detail view. doExecute checks the appId and whether the user
 * can see the app, then splits request parameters by prefix into app, flow and step queries and
 * runs them through ScopeQuery. It gathers app, flow, step, team, sparkline, failure and count
 * data into one result map. renderAppGraph rewrites each flow's graph into one of three forms and
 * links flows whose sink URI is another flow's source URI, using the flows' times to drop links
 * that would run backwards. The client is closed in a finally block on every exit, including the
 * early returns and exceptions.
 */
package driven.common.datamodel.render;

import driven.DrivenException;
import driven.common.cascading.Status;
import driven.common.es.client.core.ESGraphClient;
import driven.common.es.client.core.ESScopeClient;
import driven.common.es.query.Query;
import driven.common.es.query.ScopeQuery;
import driven.common.es.response.query.QueryResult;
import driven.common.util.DebugFlags;
import driven.common.util.MultivaluedHashMap;
import driven.management.meta.GraphType;
import driven.management.meta.ProcessType;
import driven.management.meta.ScopeTarget;
import driven.management.schema.AppSchema;
import driven.management.schema.ChildSchema;
import driven.management.schema.EdgeSchema;
import driven.management.schema.FlowSchema;
import driven.management.schema.ProcessSchema;
import driven.management.schema.TapSchema;
import driven.management.schema.VertexSchema;
import driven.management.scope.AppMeta;
import driven.management.scope.FlowMeta;
import driven.management.util.VersionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;

public class SingleAppRenderer  extends Renderer {

    /**
     * Response keys under which finalizeListQuery stores the step list and the flow list.
     */
    public static final String RESPONSE_ELEMENT_ALL_APP_STEPS = "allSteps";
    public static final String RESPONSE_ELEMENT_FLOW_LIST = "flowList";

    protected SingleAppRenderer(RenderContext context, MultivaluedMap<String, String> params, DebugFlags debugFlags) {
        super(context, params, debugFlags);
    }

    /**
     * Builds an enriched graph from the app query response.
     *
     * @return a merged graph for all flows in the app, with edges between.
     */
    Map<String, Object> renderAppGraph(QueryResult<Query, FlowMeta> flowsResult, String graphType) {

        // This first pass reads every flow before any graph is replaced, so the vertex count
        // reflects the graphs as stored.
        Collection<Map<String, Object>> values = flowsResult.getResult().values();

        // Maps each source tap URI to the ids of the flows that read it; a flow id may repeat in a
        // list, which is harmless because edges are de-duplicated later.
        Map<String, List<String>> sourceIdentifierMap = new HashMap();
        // These time maps only receive flows whose status is not STOPPED, so a stopped flow has no
        // times and is never held back by the time check below.
        Map<String, Number> flowIdPendingTimeMap = new HashMap();
        Map<String, Number> flowIdStartOrRunTimeMap = new HashMap();
        Map<String, Number> flowIdFinishedTimeMap = new HashMap();

        // Sum of vertex counts over all flows, used only to pick a default graph type and echoed
        // back as totalVertexCount.
        long totalStartingVertexCount = 0;
        //Find all source matching flows
        for (Map<String, Object> val : values) {

            // collapseSameUriSources runs on the flow before its sources list is read.
            collapseSameUriSources(val);

            List<Object> sourcesList = (List<Object>) val.get(FlowSchema.Flow.sources);
            String flowId = QueryResult.makeFlatResultString(val.get(ProcessSchema.Process.id));
            if (sourcesList != null) {
                for (Object o: sourcesList ) {
                    // Null entries in a sources list are skipped.
                    if (o == null) {
                        continue;
                    }
                    Map<String,Object> source = (Map<String,Object>) o;
                    if (!sourceIdentifierMap.containsKey(source.get(TapSchema.Tap.uri))) {
                        sourceIdentifierMap.put((String) source.get(TapSchema.Tap.uri), new ArrayList());
                    }
                    sourceIdentifierMap.get(source.get(TapSchema.Tap.uri)).add(flowId);
                }
            }
            if (val.containsKey(FlowSchema.Flow.graph) && val.get(FlowSchema.Flow.graph) != null) {
                // Flows without a graph, or with a null one, add nothing to the count.
                totalStartingVertexCount += ESGraphClient.getGraphVertexCount(val);
            }




            if (!Status.STOPPED.name().equals(val.get(ProcessSchema.Process.status))){

                if (val.get(ProcessSchema.Process.pendingTime)!=null){
                    flowIdPendingTimeMap.put(flowId, (Number) val.get(ProcessSchema.Process.pendingTime));

                }

                // Chooses the first non-zero value in the order runTime, submitTime, startTime; a
                // zero is treated as absent, so a flow with all three zero gets no entry.
                if (val.get(ProcessSchema.Process.runTime)!=null && ((Number)val.get(ProcessSchema.Process.runTime)).intValue()!=0){
                    flowIdStartOrRunTimeMap.put(flowId, (Number) val.get(ProcessSchema.Process.runTime));

                } else if (val.get(ProcessSchema.Process.submitTime)!=null && ((Number)val.get(ProcessSchema.Process.submitTime)).intValue()!=0){
                    flowIdStartOrRunTimeMap.put(flowId, (Number) val.get(ProcessSchema.Process.submitTime));

                } else if(val.get(ProcessSchema.Process.startTime)!=null && ((Number)val.get(ProcessSchema.Process.startTime)).intValue()!=0){
                    flowIdStartOrRunTimeMap.put(flowId, (Number) val.get(ProcessSchema.Process.startTime));
                }
                // Finished time is stored only when non-zero, which marks the flow as done for the
                // linking rule below.
                if (val.get(ProcessSchema.Process.finishedTime)!=null && ((Number)val.get(ProcessSchema.Process.finishedTime)).intValue()!=0){
                    flowIdFinishedTimeMap.put(flowId, (Number) val.get(ProcessSchema.Process.finishedTime));
                }

            }
        }

        List<Map<String, String>> flowEdges = new ArrayList();
        Map<String, Map<String, Object>> finalFlows = new HashMap<>();

        // With no graphType parameter the choice depends on size: three flows of 400 vertices
        // (1200 in total) give contracted, two of 400 (800) give assembly.
        if (graphType==null){

            if(totalStartingVertexCount > 1000 ){
                graphType = APP_GRAPH_TYPE_CONTRACTED;
            }else{
                graphType = APP_GRAPH_TYPE_ASSEMBLY;
            }
        }


        //Scan for target flows which have matching taps and create the links
        for (Object key : flowsResult.getResult().keySet()) {

            Map<String, Object> val = flowsResult.get((String) key);

            // Only "element" and "contracted" are matched; any other string, including an unknown
            // one, falls through to the assembly form.
            if (graphType.equals(APP_GRAPH_TYPE_ELEMENT)) {

                Map elementGraph = (Map<String, Object>)ESGraphClient.narrowAndEnrichDocumentElement(val);
                // The graph is replaced inside the query result's own map, so later readers of
                // flowsResult see the rewritten graph.
                val.put(FlowSchema.Flow.graph, elementGraph);

            }else if (graphType.equals(APP_GRAPH_TYPE_CONTRACTED)){

                Map contractedGraph = (Map<String, Object>)ESGraphClient.contractGraph(val);
                val.put(FlowSchema.Flow.graph, contractedGraph);
            }else {

                Map branchGraph = (Map<String, Object>) ESGraphClient.narrowAndEnrichDocumentAssembly(val);
                val.put(FlowSchema.Flow.graph, branchGraph);
            }


            // The result key, not the flow id, is used as the key here.
            finalFlows.put((String) key, val);

            List<Map<String, Object>> sinksList = (List<Map<String, Object>>) val.get(FlowSchema.Flow.sinks);


            String flowId = QueryResult.makeFlatResultString(val.get(ProcessSchema.Process.id));
            // A missing sinks list is treated as empty, like sources in the first pass.
            for (Map<String, Object> sink : sinksList != null ? sinksList : Collections.<Map<String, Object>>emptyList()) {
                if (sink != null) {
                    // A sink URI that matches no flow's source URI produces no edge.
                    String tapKey = (String)sink.get(TapSchema.Tap.uri);
                    if (sourceIdentifierMap.containsKey(tapKey)) {
                        for (String targetFlowId : sourceIdentifierMap.get(tapKey)) {
                            // A flow reading its own sink is not linked to itself.
                            if (!flowId.equals(targetFlowId)) {
                                //link only if the known times don't put the source flow after the target flow

                                if(flowIdFinishedTimeMap.get(flowId)!=null || flowIdStartOrRunTimeMap.get(flowId)==null || flowIdStartOrRunTimeMap.get(targetFlowId)==null ){

                                    // Links are considered when the source flow has finished, or
                                    // when either flow lacks a start time. fromTime prefers the
                                    // source's finished time, then its start time, then its
                                    // pending time. toTime prefers the target's start time, then
                                    // its pending time, but is null when the source has a start
                                    // and the target has none, so that case always links. An edge
                                    // is dropped only when both times exist and fromTime >=
                                    // toTime: source finished 500 and target started 700 links,
                                    // while finished 800 and started 700 does not, and equal times
                                    // do not either.
                                    Number fromTime = ( flowIdFinishedTimeMap.get(flowId)!=null ) ? flowIdFinishedTimeMap.get(flowId) :( flowIdStartOrRunTimeMap.get(flowId)!=null ) ? flowIdStartOrRunTimeMap.get(flowId)  :  flowIdPendingTimeMap.get(flowId);
                                    Number toTime = (flowIdStartOrRunTimeMap.get(flowId)==null || flowIdStartOrRunTimeMap.get(targetFlowId)!=null ) ?( (flowIdStartOrRunTimeMap.get(targetFlowId)!=null ) ? flowIdStartOrRunTimeMap.get(targetFlowId) :flowIdPendingTimeMap.get(targetFlowId)) : null ;
                                    if( !(fromTime!=null && toTime!=null && fromTime.longValue() >= toTime.longValue()) ){

                                        // HashMap equality compares contents, so contains catches
                                        // a repeat of the same source, target and type even when
                                        // it was built from another sink; each check scans the
                                        // whole list.
                                        Map<String, String> edge = new HashMap();
                                        edge.put(EdgeSchema.Edge.sourceID, flowId);
                                        edge.put(EdgeSchema.Edge.targetID, targetFlowId);
                                        edge.put(VertexSchema.Vertex.graphType, GraphType.app.toString());
                                        if (!flowEdges.contains(edge)) {
                                            flowEdges.add(edge);
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }

        // A LinkedHashMap keeps the output keys in insertion order.
        Map<String, Object> finalResult = new LinkedHashMap<>();
        finalResult.put("flows", finalFlows);
        finalResult.put("flowEdges", flowEdges);

        finalResult.put("totalVertexCount", totalStartingVertexCount);
        finalResult.put("graphType", graphType);

        return finalResult;

    }

    /**
     * Accepted values of the graphType parameter; renderAppGraph also assigns the contracted or
     * assembly value as the default.
     */
    public static String APP_GRAPH_TYPE_ELEMENT = "element";
    public static String APP_GRAPH_TYPE_ASSEMBLY = "assembly";
    public static String APP_GRAPH_TYPE_CONTRACTED = "contracted";


    @Override
    public Map<String, Object> doExecute(ESScopeClient client) {
        try {

            // appId is the one required parameter; all three queries below are scoped to it.
            String appId = params.getFirst("appId");
            if (appId == null) {
                throw new DrivenException("Single app renderer requires 'appId' parameter");
            }

            // Visibility is checked before any app data is queried; a user who can't see the app
            // gets AppVisibilityAccessException.
            final boolean isAppVisible = isAppVisibleToUser(
                    appId,
                    context.isAppAccessTeamControlled(),
                    context.getAppsVisibilityDefault(),
                    context.getUserTeamIds(),
                    context.getUser().getIsAdmin(),
                    client);

            if (!isAppVisible) {
                throw new AppVisibilityAccessException();
            }

            // Export is triggered by the presence of the key, whatever its value.
            final boolean isExport = params.containsKey("export") ? true : false;

            context.setAppId(appId);

            //break params into flow and app categories
            MultivaluedMap<String, String> appParams = new MultivaluedHashMap();
            MultivaluedMap<String, String> flowsParams = new MultivaluedHashMap();
            MultivaluedMap<String, String> stepsParams = new MultivaluedHashMap();
            // Keys are routed by prefix with the prefix stripped, so "flows.limit" becomes "limit"
            // in the flow query; keys without one of the three prefixes, such as graphType or
            // frequencyFields, are read from params directly.
            for (Map.Entry<String, List<String>> entry : params.entrySet()) {
                if (entry.getKey().startsWith("app.")) {
                    appParams.put(entry.getKey().substring("app.".length()), entry.getValue());
                } else if (entry.getKey().startsWith("flows.")) {
                    flowsParams.put(entry.getKey().substring("flows.".length()), entry.getValue());
                } else if (entry.getKey().startsWith("steps.")) {
                    stepsParams.put(entry.getKey().substring("steps.".length()), entry.getValue());
                }
            }

            // entity may not be set through any prefixed parameter; the request is rejected.
            if (appParams.containsKey("entity") || flowsParams.containsKey("entity") || stepsParams.containsKey("entity") )
                throw new DrivenException("invalid query - entity cannot be specified from api");

            Map<String, Object> finalResults = new HashMap();

            //Build flow id query based on params from UI
            flowsParams.add("parent-id", appId);

            //add constraint on flow from app
            flowsParams.add(ScopeTarget.TYPE.toString(), ProcessType.flow.toString());
            flowsParams.add("parent-type", ProcessType.app.toString());

            // A non-null return means the text search could not be applied, and the response then
            // holds only those errors.
            String[] textSearchErrors = handleAppTextSearch(ProcessType.flow, flowsParams);

            if(textSearchErrors!=null){
                finalResults.put("textSearchErrors", textSearchErrors);
                return finalResults;
            }else if (isExport) { // will only work if no textSearchErrors!
                // Removing limit and from makes the export return the unpaged flow list, and the
                // method returns before the app is queried or graph fields are added.
                flowsParams.remove("limit");
                flowsParams.remove("from");
                QueryResult flowsResult = ScopeQuery.executeListQueryFromParams(client, flowsParams);
                finalizeListQuery(RESPONSE_ELEMENT_FLOW_LIST, flowsResult, finalResults);
                return finalResults;
            }

            // Restricts the app query to this one app document.
            appParams.add(ProcessSchema.Process.id, appId);

            //add constraint on app
            appParams.add(ScopeTarget.TYPE.toString(), ProcessType.app.toString());


            // Requests timing fields, then resource metrics, then plugin, agent and host details,
            // then ownership and version fields for the app document.
            addAdditionalQueryFields(appParams, Arrays.asList(AppSchema.App.name, AppSchema.App.id, AppSchema.App.tags, AppSchema.App.throwable, AppSchema.App.pendingTime, AppSchema.App.startTime,
                    AppSchema.App.finishedTime, AppSchema.App.runTime, AppSchema.App.submitTime, AppSchema.App.pendingTimeStartTime, AppSchema.App.startTimeSubmitTime,
                    AppSchema.App.submitTimeRunTime, AppSchema.App.runTimeFinishedTime, AppSchema.App.pendingTimeSubmitTime, AppSchema.App.startTimeRunTime, AppSchema.App.submitTimeFinishedTime,
                    AppSchema.App.pendingTimeRunTime, AppSchema.App.startTimeFinishedTime, AppSchema.App.pendingTimeFinishedTime, AppSchema.App.drivenOriginalSource,
                    AppSchema.App.modified,
                    ProcessSchema.Process.status));

            addAdditionalQueryFields(appParams, Arrays.asList(AppSchema.App.cpuTime, AppSchema.App.bytesRead, AppSchema.App.bytesWritten, AppSchema.App.recordsRead, AppSchema.App.recordsWritten,
                    AppSchema.App.effectiveParallelism, AppSchema.App.taskRetryCount));

            addAdditionalQueryFields(appParams, Arrays.asList(AppSchema.App.pluginVersion, AppSchema.App.pluginJarName, AppSchema.App.pluginJarPath, AppSchema.App.cascadingVersion, AppSchema.App.agentVersion,
                    AppSchema.App.agentJarName, AppSchema.App.agentJarPath, AppSchema.App.hostName, AppSchema.App.jarName, AppSchema.App.jarPath, AppSchema.App.pid, AppSchema.App.ipAddress,
                    AppSchema.App.jvmMaxMemory));

            addAdditionalQueryFields(appParams, Arrays.asList(AppSchema.App.lastUpdateTime, AppSchema.App.owner,
                    AppSchema.App.frameworks, AppSchema.App.version));

            QueryResult appResult = ScopeQuery.executeListQueryFromParams(client, appParams);

            // With no app document the response is empty, since nothing has been added to
            // finalResults yet.
            if (appResult.getResult().size() == 0) {
                return finalResults;
            }

            // AppMeta wraps the raw app document so VersionUtil can mark obsolete plugin data
            // before the object is finalized.
            AppMeta app = new AppMeta(appResult.get(appId));
            VersionUtil.setIsObsoletePluginData(app);

            // The app name is truncated in the raw result before finalizeObjectQuery copies it
            // into the response.
            appResult.get(appId).put(ProcessSchema.Process.name, truncateStringProperty((String)appResult.get(appId).get(ProcessSchema.Process.name)));

            // The returned object is kept because lastUpdateTime may be filled in on it after the
            // steps are loaded.
            Map<String, Object> finalAppObject = finalizeObjectQuery("app", appResult, finalResults, new HashSet(), new HashSet(Collections.singletonList(AppSchema.App.modified)));

            //teams by appId
            MultivaluedHashMap<String, Map<String, Object>> appTeams = getTeamsByAppIDs(Collections.singleton(appId), Collections.emptyList(), client);
            // appTeams.get returns null when the app has no teams, and that null is stored as is.
            finalResults.put("appTeams", appTeams.get(appId));

            //flow fields needed to build the cross-flow graph
            List<String> requiredGraphFieldsList = Arrays.asList(ProcessSchema.Process.pendingTime, ProcessSchema.Process.startTime, ProcessSchema.Process.submitTime, ProcessSchema.Process.runTime,
                    ProcessSchema.Process.finishedTime,
                    FlowSchema.Flow.graph,
                    FlowSchema.Flow.sources,
                    FlowSchema.Flow.sinks,
                    FlowSchema.Flow.traps,
                    FlowSchema.Flow.childrenType.idFull
                    );



            // These are the fields renderAppGraph reads; most of them are pruned from the flow
            // list later.
            addAdditionalQueryFields(flowsParams, requiredGraphFieldsList);
            addAdditionalQueryFields(flowsParams, Arrays.asList(ProcessSchema.Process.status,FlowSchema.Flow.flowDescriptor,
                    FlowSchema.Flow.platformInfo));

            //aggregate query parameters
            List<String> freqFieldsList = params.get("frequencyFields");
            // Aggregations are built only when frequencyFields is given; otherwise null is passed
            // and only the default result is expected.
            Map<String, AbstractAggregationBuilder> filterFieldsAggs = (freqFieldsList!=null) ? createFieldsAggs(freqFieldsList, true, client) : null;

            //Flow count and IDs
            Map<String, QueryResult> resultsMap =   ScopeQuery.executeListQueryFromParamsWithAggregates(client, flowsParams, filterFieldsAggs );

            // The plain flow list is stored under this key, and any other entries in the map are
            // aggregation results.
            QueryResult flowsResult = resultsMap.get("*DEFAULT_RESULT*");

            if (resultsMap.size()>1) {
                Map<String, Object> filterFieldsResults = handleFrequencyValues(resultsMap, freqFieldsList);

                // With frequency_fields_only set to "true", everything gathered so far, including
                // app and appTeams, is cleared, and only the frequency values are returned.
                if ("true".equals(params.getFirst("frequency_fields_only"))) {
                    finalResults.clear();
                    finalResults.put("frequencyFieldsValues", filterFieldsResults);
                    return finalResults;
                } else {
                    finalResults.put("frequencyFieldsValues", filterFieldsResults);
                }
            }

            // Flow names are truncated in place, before the graph and the flow list are built from
            // the same maps.
            for (Map<String, Object> flowResultObj : (Collection<Map<String, Object>>) flowsResult.getResult().values()) {
                flowResultObj.put(ProcessSchema.Process.name, truncateStringProperty((String)flowResultObj.get(ProcessSchema.Process.name)));
            }


            // Per-flow sparklines are loaded only while the app is RUNNING; the app-level
            // sparkline below is loaded on every full render.
            if (Status.RUNNING.name().equals(app.getStringAttribute(ProcessSchema.Process.status))){

                Map<String, Object> sparklineData = SparklineData.loadSparklineData(flowsResult.getResult().values(), ProcessType.flow, params.getFirst("sparklineFrom"), params.getFirst("sparklineTo"), params.getFirst("sparklineBucketNum"), client);
                finalResults.put("sliceRates", sparklineData);

            }


            String graphType = params.getFirst("graphType");

            // renderAppGraph must run before finalizeListQuery, because it reads the graph,
            // sources and sinks that are pruned from the list.
            Map<String, Object> appFlowGraphs = renderAppGraph(flowsResult, graphType);
            finalResults.put("flowGraphs", appFlowGraphs);




            finalResults.put("externalLinks", getExternalLinksForApp(appId, context.getUserTeams(), client));


            // The prune set ends up as graph, sources, sinks and traps; the time fields and
            // childrenType.idFull stay in each flow entry.
            Set<String> pruneAttributes = new HashSet(requiredGraphFieldsList);
            pruneAttributes.remove(FlowSchema.Flow.childrenType.idFull);
            pruneAttributes.remove(ProcessSchema.Process.pendingTime);
            pruneAttributes.remove(ProcessSchema.Process.startTime);
            pruneAttributes.remove(ProcessSchema.Process.submitTime);
            pruneAttributes.remove(ProcessSchema.Process.runTime);

            pruneAttributes.remove(ProcessSchema.Process.finishedTime);


            Set<String> dontFlattenAttributes = new HashSet();
            // childrenType.idFull is passed in the second set so the list's flattening leaves it
            // as is.
            dontFlattenAttributes.add(FlowSchema.Flow.childrenType.idFull);

            finalizeListQuery(RESPONSE_ELEMENT_FLOW_LIST, flowsResult, finalResults, pruneAttributes, dontFlattenAttributes);

            // The step query uses the same parent and type constraints as the flow query, with
            // step as the type.
            stepsParams.add("parent-id", appId);
            stepsParams.add(ScopeTarget.TYPE.toString(), ProcessType.step.toString());
            stepsParams.add("parent-type", ProcessType.app.toString());

            // parents is needed to compute each step's flow ids, and lastUpdateTime is needed for
            // the app fallback below.
            final String[] requiredStepFields = {ProcessSchema.Process.lastUpdateTime, ChildSchema.ProcessChild.parents};
            final List<String> requiredStepFieldsList = Arrays.asList(requiredStepFields);
            addAdditionalQueryFields(stepsParams, requiredStepFieldsList);

            QueryResult stepsResult = ScopeQuery.executeListQueryFromParams(client, stepsParams);

            // replace step parents with the list of ids of the flow-type parents
            for (Map<String, Object> step : (Collection<Map<String, Object>>) stepsResult.getResult().values()) {
                // The raw parents collection is removed from each step and replaced by a list of
                // the ids of its flow-type parents.
                step.put(ChildSchema.ProcessChild.parentsType.idFull, filterFlowIDs((Collection<Map<String, Object>>)step.remove(ChildSchema.ProcessChild.parents)));
            }

            // When the app document has no lastUpdateTime, the value from getLastStepUpdate over
            // the steps is used instead, if it returns one.
            if (finalAppObject.get(ProcessSchema.Process.lastUpdateTime) == null) {
                Long lastStepUpdateTime = getLastStepUpdate(stepsResult);
                if (lastStepUpdateTime != null) {
                    finalAppObject.put(ProcessSchema.Process.lastUpdateTime, lastStepUpdateTime);
                }
            }

            finalizeListQuery(RESPONSE_ELEMENT_ALL_APP_STEPS, stepsResult, finalResults);

            // AppMeta is rebuilt from the finalized object, so the status check reads the value
            // placed in the response.
            AppMeta appMeta = new AppMeta(finalAppObject);

            if (appMeta.getStringAttribute(ProcessSchema.Process.status).equals(Status.FAILED.toString())) {
                // Failure details are appended only for FAILED apps, using the steps already
                // loaded.
                failureRenderer.appendAllFailureDetails(client, appId, ProcessType.app, stepsResult, finalResults);
            }

            // get flow status counts
            finalResults.put("flowCounts", getStatusCountsByParents(client, ProcessType.flow,
                    Collections.singletonList(appId), ProcessType.app, false));

            // The app-level sparkline goes under sliceRate, separate from the per-flow sliceRates.
            Map<String, Object> sparklineData = SparklineData.loadSparklineData(appResult.getResult().values(), ProcessType.app, params.getFirst("sparklineFrom"), params.getFirst("sparklineTo"), params.getFirst("sparklineBucketNum"), client);
            finalResults.put("sliceRate", sparklineData);

            return finalResults;

        } finally {
            // Closing in finally covers the early returns and thrown exceptions as well, so the
            // client cannot be reused after doExecute.
            client.close();
        }

    }

    /**
     * Keeps, in order, the ids of parents whose type equals the flow type name: parents [{type:
     * flow, id: f1}, {type: app, id: a1}] give [f1].
     */
    private List filterFlowIDs(Collection<Map<String, Object>> parents) {
        List flowIds = new ArrayList();
        for(Map<String, Object> parent: parents) {
            if(ProcessType.flow.name().equals(parent.get(driven.management.schema.ProcessSchema.Process.type))) {
                flowIds.add(parent.get(driven.management.schema.ProcessSchema.Process.id));
            }
        }
        return flowIds;
    }


}
