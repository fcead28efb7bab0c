/*
 * Builds the response for one flow's detail view. It loads the flow and its app from the scope
 * index, rejects the request unless isAppVisibleToUser accepts the app, then loads the flow's
 * steps, those steps' nodes and the slices under them, and nests per-node metrics and graphs under
 * each step. doExecute runs every query in a fixed order: the flow must load first, because its
 * first parent id becomes the app id on the shared context, which the visibility check and the app
 * query then read. Slices are fetched in pages, sampled by id prefix once the expected count
 * reaches the context's sample threshold, and grouped by parent id and kind before
 * processStepsNodesSlices turns them into node entries. A stepId parameter, optionally with a
 * nodeId, narrows the answer to that step's nodes alone.
 */
package driven.common.datamodel.render;

import driven.DrivenException;
import driven.common.cascading.Status;
import driven.common.es.client.core.ESGraphClient;
import driven.common.es.client.core.ESScopeClient;
import driven.common.es.query.Query;
import driven.common.es.query.ScopeQuery;
import driven.common.es.response.query.QueryResult;
import driven.common.util.MultivaluedHashMap;
import driven.management.meta.ProcessType;
import driven.management.meta.ScopeTarget;
import driven.management.meta.SliceKind;
import driven.management.schema.AppSchema;
import driven.management.schema.ChildSchema;
import driven.management.schema.EdgeSchema;
import driven.management.schema.ElementGraphSchema;
import driven.management.schema.FlowSchema;
import driven.management.schema.NodeSchema;
import driven.management.schema.ProcessSchema;
import driven.management.schema.SliceSchema;
import driven.management.schema.StepSchema;
import driven.management.scope.AppMeta;
import driven.management.scope.FlowMeta;
import driven.management.scope.NodeMeta;
import driven.management.scope.ScopeStatsMeta;
import driven.management.scope.SliceMeta;
import driven.management.scope.StepMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;

/**
 * Renders a flow, its steps, nodes and slice metrics into one result map. Per-request state comes
 * from the Renderer base class: params, context, the failure renderer and the query helpers.
 */
public class FlowRenderer extends Renderer
  {

  /**
   * Result key under which the finalized flow document is stored; the flow's enriched graph is
   * later read back from that entry.
   */
  public static String FLOW_RESULT = "flow";
  public static final String STEPS_RESULT = "steps";
  /**
   * Result key of the boolean that tells the caller whether slice lists were emptied because too
   * many slices were loaded.
   */
  public static String slicesExcludedFlag = "slicesExcluded";
  /**
   * Loaded-slice count at or above which node entries carry empty slice lists, unless a single
   * step's node slices were requested.
   */
  public int slicesExclusionThreshold;
  /**
   * Counter group in countersMetrics that holds non-counter maxima; currently only the largest
   * single slice duration is stored there.
   */
  public static String DRIVEN_PROPERTIES_KEY = "drivenProperties";

  // slice id prefixes, in the order they are added when sampling
  static char[] SLICE_SAMPLE_PREFIX =
      {'0', 'F', '1', 'E', '2', 'D', '3', 'C', '4', 'B', '5', 'A', '6', '9', '7', '8'};

  /**
   * Splice types at which a step graph is cut into its mapper side and reducer side when node
   * graphs must be derived from the flow graph.
   */
  static Set<String> partitionSpliceTypes = new HashSet<>();

  static
    {
    partitionSpliceTypes.add( "CoGroup" );
    partitionSpliceTypes.add( "GroupBy" );
    }

  /**
   * Reads the exclusion threshold once from the context, so every call on this instance compares
   * against the same value.
   */
  protected FlowRenderer( RenderContext context, MultivaluedMap<String, String> params )
    {
    super( context, params );
    this.slicesExclusionThreshold = context.getFlowSlicesExclusionThreshold();
    }

  /**
   * Request parameters prefixed "flow.", "steps." or "slices." are passed, without the prefix, to
   * the matching query; any other parameter is read only by name. On every path, including the
   * early returns and thrown exceptions, the finally block closes the client.
   */
  @SuppressWarnings("unchecked")
  @Override
  public Map<String, Object> doExecute( ESScopeClient client )
    {
    try
      {
      String flowId = params.getFirst( "flowId" );

      // flowId is the only required parameter; stepId and nodeId are optional narrowing filters.
      if( flowId == null )

        throw new DrivenException( "Flow renderer requires 'flowId' parameter" );

      String stepId = params.getFirst( "stepId" );
      String nodeId = params.getFirst( "nodeId" );
      // A non-blank stepId switches the method into node-slices mode, where only one step's nodes
      // are returned; nodeId matters only in that mode.
      boolean nodeSlicesRequested = StringUtils.isNotBlank( stepId );
      Map<String, Object> finalResults = new HashMap<>();

      MultivaluedMap<String, String> flowParams = new MultivaluedHashMap<>();
      MultivaluedMap<String, String> stepsParams = new MultivaluedHashMap<>();
      MultivaluedHashMap<String, String> nodesParams = new MultivaluedHashMap<>();
      MultivaluedHashMap<String, String> slicesParams = new MultivaluedHashMap<>();

      // Example: "steps.limit" becomes "limit" in the steps query and "slices.from" becomes "from"
      // in the slices query. Parameters without one of the three prefixes are not forwarded to any
      // query.
      for( Map.Entry<String, List<String>> entry : params.entrySet() )
        {
        if( entry.getKey().startsWith( "flow." ) )
          flowParams.put( entry.getKey().substring( "flow.".length() ), entry.getValue() );
        else if( entry.getKey().startsWith( "steps." ) )
          stepsParams.put( entry.getKey().substring( "steps.".length() ), entry.getValue() );
        else if( entry.getKey().startsWith( "slices." ) )
          slicesParams.put( entry.getKey().substring( "slices.".length() ), entry.getValue() );
        }

      FlowMeta flow = loadFlow( flowId, flowParams, finalResults, client );

      // A missing flow returns the map as it stands. loadFlow returns before writing anything, so
      // the map is still empty.
      if( flow == null )
        return finalResults;

      // The flow's first parent id is taken as its app id and stored on the shared context; the
      // visibility check, loadApp, the external links and the failure details all read it from
      // there.
      context.setAppId( flow.getStringListAttribute( ChildSchema.ProcessChild.parentsType.idFull ).get( 0 ) );

      if( !isAppVisibleToUser( context.getAppId(), context.isAppAccessTeamControlled(),
          context.getAppsVisibilityDefault(), context.getUserTeamIds(), context.getUser().getIsAdmin(), client ) )

        throw new AppVisibilityAccessException();

      AppMeta app = loadApp( finalResults, client );
      // 0 stands for "app not finished"; node durations then fall back to the current time.
      long appFinishedTime = app.getLongAttribute( ProcessSchema.Process.finishedTime, 0L );
      Map<String, Set<String>> nodeIdsByStepId;

      // In node-slices mode the steps query is restricted to the requested step, so at most that
      // step's row is expected later.
      if( nodeSlicesRequested )
        stepsParams.add( ProcessSchema.Process.id, stepId );

      stepsParams.add( ScopeTarget.TYPE.toString(), ProcessType.step.toString() );
      stepsParams.add( "parent-id", flowId );
      stepsParams.add( "parent-type", ProcessType.flow.toString() );
      addAdditionalQueryFields( stepsParams, predefinedStepFields );

      QueryResult<Query, StepMeta> stepsResult = ScopeQuery.executeListQueryFromParams( client, stepsParams );
      // With no steps the answer still carries the flow and app entries that have already been
      // written, plus an empty step list.
      if( stepsResult.isNoResults() )
        {
        finalResults.put( STEPS_RESULT, new ArrayList<Map<String, Object>>() );
        return finalResults;
        }

      if( nodeSlicesRequested && StringUtils.isNotBlank( nodeId ) )
        nodesParams.add( ProcessSchema.Process.id, nodeId );

      // Nodes are requested for every returned step at once. include-null-status is passed so the
      // node query is not limited to nodes that have a status.
      nodesParams.addAll( "parent-id", stepsResult.getKeys() );
      nodesParams.add( ScopeTarget.TYPE.toString(), ProcessType.node.toString() );
      nodesParams.add( "parent-type", ProcessType.step.toString() );
      nodesParams.add( "include-null-status", "true" );
      addAdditionalQueryFields( nodesParams, predefinedNodeFields );

      QueryResult<Query, NodeMeta> nodesResult = ScopeQuery.executeListQueryFromParams( client, nodesParams );

      // Maps each step id to the ids of its nodes. A node is filed under the first parent of type
      // step that it lists, and any later step parents are ignored.
      nodeIdsByStepId = new HashMap<>();

      for( Map<String, Object> node : nodesResult.getResult().values() )

        {
        for( Map<String, String> parent : (List<Map<String, String>>) node.get( ChildSchema.ProcessChild.parents ) )
          {
          if( ProcessType.step.name().equals( parent.get( ProcessSchema.Process.type ) ) )
            {
            String nodeStepId = parent.get( ProcessSchema.Process.id );

            if( nodeIdsByStepId.get( nodeStepId ) == null )
              nodeIdsByStepId.put( nodeStepId, new HashSet<>() );

            nodeIdsByStepId.get( nodeStepId ).add( (String) node.get( ProcessSchema.Process.id ) );
            break;
            }
          }
        }
      // The expected slice count drives sampling and paging. In node-slices mode with a nodeId it
      // is summed from the node rows, and it falls back to the step totals when that sum is 0.
      long parentSliceCount = 0;

      if( nodeSlicesRequested && StringUtils.isNotBlank( nodeId ) )
        parentSliceCount = totalSliceCounts( (QueryResult) nodesResult );

      if( parentSliceCount == 0 )
        parentSliceCount = totalSliceCounts( (QueryResult) stepsResult );

      Map<String, MultivaluedMap<String, Map<String, Object>>> slicesByKindByParent = new HashMap<>();
      long loadedSliceCount = loadSlicesIntoByKindByParentMap( slicesByKindByParent, stepsResult.getKeys(),
          slicesParams, parentSliceCount, client );
      List<Map<String, Object>> flowTraps;
      // Flow-level traps are passed on only when no node was grouped under a step, which is the
      // only case where step graphs are bisected from the flow graph.
      if( nodeIdsByStepId.isEmpty() && flow.objMap.containsKey( FlowSchema.Flow.traps ) )
        flowTraps = (List<Map<String, Object>>) flow.objMap.get( FlowSchema.Flow.traps );
      else
        flowTraps = new ArrayList<>();
      // noNodes starts false when no slices were loaded. Otherwise it becomes true only if the
      // first slice found (first parent, first kind) lists no node parent; that one slice is taken
      // as representative of all of them. The labelled block lets the loop leave as soon as a node
      // parent is seen.
      boolean noNodes = !slicesByKindByParent.isEmpty();

      search:
      if( !slicesByKindByParent.isEmpty() )
        {
        List<Map<String, String>> sliceParents = (List) ( (Map) ( (List) slicesByKindByParent.values().iterator()
            .next().values().iterator().next() ).get( 0 ) ).get( ChildSchema.ProcessChild.parents );

        for( Map<String, String> parent : sliceParents )
          {
          if( ProcessType.node.name().equals( parent.get( ProcessSchema.Process.type ) ) )
            {
            noNodes = false;
            break search;
            }
          }
        }

      // The DRIVEN_PROPERTIES_KEY group must exist up front, because calcAndAddMetricsFromSlices
      // reads it without checking for null.
      Map<String, Map<String, Object>> countersMetrics = new HashMap<>();
      countersMetrics.put( DRIVEN_PROPERTIES_KEY, new HashMap<>() );
      // Slices are always kept in node-slices mode. Otherwise they are kept only while the loaded
      // count stays under the exclusion threshold: with a threshold of 500, 499 loaded slices are
      // kept and 500 are dropped.
      boolean includeSlices = nodeSlicesRequested || loadedSliceCount < (long) slicesExclusionThreshold;
      // The graph argument is the enriched flow graph that loadFlow stored inside the flow result
      // entry.
      List<Map<String, Object>> finalizedSteps = processStepsNodesSlices( nodeIdsByStepId, slicesByKindByParent,
          stepsResult, nodesResult, appFinishedTime, flowTraps,
          (Map) ( (Map) finalResults.get( FLOW_RESULT ) ).get( FlowSchema.Flow.graph ), noNodes, countersMetrics,
          includeSlices );

      // The steps query was restricted to stepId, so the first finalized step is the requested
      // one. The map built so far is discarded in favour of just its nodes and the id.
      if( nodeSlicesRequested ) // unpack node slices and return only them
      {
        finalResults = new HashMap<>();
        finalResults.put( "nodes", finalizedSteps.get( 0 ).get( "nodes" ) );
        finalResults.put( "stepId", stepId );
        return finalResults;
        }

      finalResults.put( STEPS_RESULT, finalizedSteps );
      finalResults.put( "countersMetrics", countersMetrics );
      finalResults.put( slicesExcludedFlag, !includeSlices );

      // If the flow document carries no lastUpdateTime, the value is taken from the steps through
      // getLastStepUpdate, and only when that yields one.
      if( ( (Map) finalResults.get( FLOW_RESULT ) ).get( ProcessSchema.Process.lastUpdateTime ) == null )
        {
        Long lastStepUpdateTime = getLastStepUpdate( stepsResult );

        if( lastStepUpdateTime != null )
          ( (Map) finalResults.get( FLOW_RESULT ) ).put( ProcessSchema.Process.lastUpdateTime, lastStepUpdateTime );
        }

      // The reported total is the larger of the count loaded and the count expected. Example: 120
      // expected but 30 loaded under sampling reports 120; 130 loaded against 120 expected reports
      // 130.
      loadedSliceCount = ( loadedSliceCount < parentSliceCount ) ? parentSliceCount : loadedSliceCount;

      ( (Map) finalResults.get( FLOW_RESULT ) ).put( "totalSlices", loadedSliceCount );
      ( (Map) finalResults.get( FLOW_RESULT ) ).put( "isSampled",
          ( context.flowRenderSampleThreshold > 0 && parentSliceCount >= context.flowRenderSampleThreshold ) );
      ( (Map) finalResults.get( FLOW_RESULT ) ).put( "sampleThreshold", context.flowRenderSampleThreshold );

      finalResults.put( "externalLinks", getExternalLinksForApp( context.getAppId(), context.getUserTeams(), client ) );
      // Failure details are appended only for flows whose status string equals FAILED; they are
      // drawn from the steps already loaded.
      if( flow.getStringAttribute( ProcessSchema.Process.status ).equals( Status.FAILED.toString() ) )

        failureRenderer
            .appendAllFailureDetails( client, context.getAppId(), ProcessType.flow, stepsResult, finalResults );

      finalResults.put( "stepCounts", getStatusCountsByParents( client, ProcessType.step,
          Collections.singletonList( flowId ), ProcessType.flow, false ) );
      Map<String, Object> sparklineData = SparklineData
          .loadSparklineData( Collections.singletonList( flow.objMap ), ProcessType.flow,
          params.getFirst( "sparklineFrom" ), params.getFirst( "sparklineTo" ),
          params.getFirst( "sparklineBucketNum" ), client );
      finalResults.put( "sliceRate", sparklineData );

      return finalResults;
      }
    finally
      {
      client.close();
      }

    }

  /**
   * Adds one count per side for each row. The first side takes countSplits, or else countMappers.
   * The second side takes countPartitions, or else countReducers, or else countSlices. Example: a
   * row with countSplits 4, countMappers 4 and countReducers 2 adds 6; a row with only countSlices
   * 3 adds 3. A row with none of these adds 0.
   */
  private long totalSliceCounts( QueryResult<Query, ? extends ScopeStatsMeta> result )
    {
    long countSlices = 0;
    for( Map<String, Object> resultEntry : result.getResult().values() )
      {
      if( resultEntry.get( ProcessSchema.Process.countSplits ) != null )
        countSlices += ( (Number) resultEntry.get( ProcessSchema.Process.countSplits ) ).longValue();
      else if( resultEntry.get( ProcessSchema.Process.countMappers ) != null )
        countSlices += ( (Number) resultEntry.get( ProcessSchema.Process.countMappers ) ).longValue();

      if( resultEntry.get( ProcessSchema.Process.countPartitions ) != null )
        countSlices += ( (Number) resultEntry.get( ProcessSchema.Process.countPartitions ) ).longValue();
      else if( resultEntry.get( ProcessSchema.Process.countReducers ) != null )
        countSlices += ( (Number) resultEntry.get( ProcessSchema.Process.countReducers ) ).longValue();
      else if( resultEntry.get( ProcessSchema.Process.countSlices ) != null )
        countSlices += ( (Number) resultEntry.get( ProcessSchema.Process.countSlices ) ).longValue();
      }
    return countSlices;
    }

  /**
   * Fields requested for the flow document, on top of any fields the caller passes.
   */
  static List<String> predefinedFlowFields = Collections.unmodifiableList(
      Arrays.asList( ProcessSchema.Process.name, ProcessSchema.Process.id, ProcessSchema.Process.status,
          ProcessSchema.Process.duration, FlowSchema.Flow.pendingTime, FlowSchema.Flow.startTime,
          FlowSchema.Flow.submitTime, FlowSchema.Flow.runTime, FlowSchema.Flow.finishedTime,
          FlowSchema.Flow.bytesRead, FlowSchema.Flow.bytesWritten, FlowSchema.Flow.tuplesRead,
          FlowSchema.Flow.tuplesWritten,
          FlowSchema.Flow.tuplesTrapped, FlowSchema.Flow.tuplesSpilled, FlowSchema.Flow.taskRetryCount,
          FlowSchema.Flow.pendingTimeStartTime, FlowSchema.Flow.startTimeSubmitTime,
          FlowSchema.Flow.submitTimeRunTime, FlowSchema.Flow.runTimeFinishedTime,
          FlowSchema.Flow.pendingTimeSubmitTime, FlowSchema.Flow.startTimeRunTime,
          FlowSchema.Flow.submitTimeFinishedTime,
          FlowSchema.Flow.pendingTimeRunTime, FlowSchema.Flow.startTimeFinishedTime,
          FlowSchema.Flow.pendingTimeFinishedTime, FlowSchema.Flow.flowDescriptor, FlowSchema.Flow.platformRunMode,
          FlowSchema.Flow.platformMode, FlowSchema.Flow.platformInfo, FlowSchema.Flow.throwable, FlowSchema.Flow.tags,
          FlowSchema.Flow.effectiveParallelism, FlowSchema.Flow.taskRetryCount, FlowSchema.Flow.recordsRead,
          FlowSchema.Flow.recordsWritten,
          FlowSchema.Flow.cpuTime, ProcessSchema.Process.id, ProcessSchema.Process.status,
          ProcessSchema.Process.lastUpdateTime ) );

  /**
   * Graph-related flow fields. They are also queried, but are passed separately to
   * finalizeObjectQuery, and the enriched graph is attached afterwards.
   */
  static List<String> graphFlowFields = Collections.unmodifiableList(
      Arrays.asList( FlowSchema.Flow.graph, FlowSchema.Flow.sources, FlowSchema.Flow.sinks, FlowSchema.Flow.traps,
          ChildSchema.ProcessChild.parentsType.idFull ) );
  /**
   * Step fields include every count field, because totalSliceCounts and getCountKey read them from
   * the step rows.
   */
  static List<String> predefinedStepFields = Collections.unmodifiableList( Arrays
      .asList( ProcessSchema.Process.id, ProcessSchema.Process.name, ProcessSchema.Process.status,
          StepSchema.Step.duration, StepSchema.Step.pendingTime, StepSchema.Step.startTime,
          StepSchema.Step.submitTime, StepSchema.Step.runTime, StepSchema.Step.finishedTime,
          StepSchema.Step.bytesRead,
          StepSchema.Step.bytesWritten, StepSchema.Step.tuplesRead, StepSchema.Step.tuplesWritten,
          StepSchema.Step.tuplesTrapped, StepSchema.Step.tuplesSpilled, StepSchema.Step.taskRetryCount,
          StepSchema.Step.pendingTimeStartTime, StepSchema.Step.startTimeSubmitTime,
          StepSchema.Step.submitTimeRunTime, StepSchema.Step.runTimeFinishedTime,
          StepSchema.Step.pendingTimeSubmitTime, StepSchema.Step.startTimeRunTime,
          StepSchema.Step.submitTimeFinishedTime, StepSchema.Step.pendingTimeRunTime,
          StepSchema.Step.startTimeFinishedTime, StepSchema.Step.pendingTimeFinishedTime, StepSchema.Step.processID,
          StepSchema.Step.statusURL, ProcessSchema.Process.counters, ProcessSchema.Process.lastUpdateTime,
          ProcessSchema.Process.countMappers, ProcessSchema.Process.countReducers, ProcessSchema.Process.countPartitions,
          ProcessSchema.Process.countSplits, ProcessSchema.Process.countSlices ) );
  /**
   * Node fields include the parents, kind, ordinal, synthetic flag and counts, which the grouping,
   * the sort and the graph choice all read.
   */
  static List<String> predefinedNodeFields = Collections.unmodifiableList(
      Arrays.asList( ProcessSchema.Process.id, ProcessSchema.Process.name, ProcessSchema.Process.status,
          FlowSchema.Flow.graph,
          ChildSchema.ProcessChild.parents, SliceSchema.Slice.kind, EdgeSchema.Edge.ordinal,
          NodeSchema.Node.isSynthetic, ProcessSchema.Process.countMappers, ProcessSchema.Process.countReducers,
          ProcessSchema.Process.countPartitions, ProcessSchema.Process.countSplits, ProcessSchema.Process.countSlices ) );
  static List<String> predefinedSliceFields = Collections.unmodifiableList(
      Arrays.asList( SliceSchema.Slice.duration, SliceSchema.Slice.bytesRead, SliceSchema.Slice.bytesWritten,
          SliceSchema.Slice.tuplesRead, SliceSchema.Slice.tuplesWritten, SliceSchema.Slice.tuplesTrapped,
          SliceSchema.Slice.tuplesSpilled, SliceSchema.Slice.taskRetryCount, SliceSchema.Slice.status,
          SliceSchema.Slice.startTime, SliceSchema.Slice.finishedTime, ProcessSchema.Process.counters ) );

  /**
   * Adds the flow id and type filters and the field lists to the caller's "flow." parameters, then
   * runs the query. It returns null when nothing matches and writes nothing to finalResults in
   * that case. On success the FLOW_RESULT entry's graph key is replaced with the enriched full
   * flow document.
   */
  private FlowMeta loadFlow( String flowId, MultivaluedMap<String, String> flowParams, Map<String, Object> finalResults,
                             ESScopeClient client )
    {
    flowParams.add( ProcessSchema.Process.id, flowId );
    flowParams.add( ScopeTarget.TYPE.toString(), ProcessType.flow.toString() );
    addAdditionalQueryFields( flowParams, predefinedFlowFields );
    addAdditionalQueryFields( flowParams, graphFlowFields );

    QueryResult<Query, FlowMeta> flowResult = ScopeQuery.executeListQueryFromParams( client, flowParams );

    if( flowResult.getResult().size() == 0 )
      return null;

    // flowMeta is built from the same map that collapseSameUriSources and the name truncation then
    // modify.
    Map<String, Object> flowResultObj = flowResult.getSingleResultObject();
    FlowMeta flowMeta = new FlowMeta( flowResultObj );
    collapseSameUriSources( flowResultObj );

    flowResultObj.put( ProcessSchema.Process.name,
        truncateStringProperty( (String) flowResultObj.get( ProcessSchema.Process.name ) ) );

    // This must run before the next put, which reads the FLOW_RESULT entry that it creates.
    finalizeObjectQuery( FlowRenderer.FLOW_RESULT, flowResult, finalResults, new HashSet( graphFlowFields ) );
    Map<String, Object> processedFlowObject = ESGraphClient.narrowAndEnrichDocumentElement( flowResultObj );
    ( (Map) finalResults.get( FLOW_RESULT ) ).put( FlowSchema.Flow.graph, processedFlowObject );

    return flowMeta;
    }

  /**
   * Queries the app whose id loadFlow placed on the context, truncates its name, stores it under
   * "app" and wraps the single result. The caller reads finishedTime from it.
   */
  private AppMeta loadApp( Map<String, Object> finalResults, ESScopeClient client )
    {
    MultivaluedMap<String, String> appParams = new MultivaluedHashMap<>();
    appParams.add( ProcessSchema.Process.id, context.getAppId() );
    appParams.add( ScopeTarget.TYPE.toString(), ProcessType.app.toString() );
    addAdditionalQueryFields( appParams, Arrays
        .asList( AppSchema.App.pluginVersion, ProcessSchema.Process.finishedTime ) );

    QueryResult<Query, AppMeta> appResult = ScopeQuery.executeListQueryFromParams( client, appParams );

    // The result row is looked up by the context's app id, so it must match the id returned by the
    // query.
    appResult.get( context.getAppId() ).put( ProcessSchema.Process.name,
        truncateStringProperty( (String) appResult.get( context.getAppId() )
            .get( ProcessSchema.Process.name ) ) );

    finalizeObjectQuery( "app", appResult, finalResults, new HashSet<String>(), new HashSet<String>() );

    return new AppMeta( appResult.getSingleResultObject() );
    }

  /**
   * Appends the source nested container on top of the accumulated Map
   *
   * @param target          Accumulated values for all children slices
   * @param source          Add next nested children slices' Map
   * @param countersMetrics Largest single value seen per counter
   */
  @SuppressWarnings("unchecked")
  private void addCountersInto( Map<String, Map<String, Object>> target, Map<String, Map<String, Object>> source,
                                Map<String, Map<String, Object>> countersMetrics )
    {
    // Counters are nested as group, then counter name, then number. Both target and
    // countersMetrics get a group map on first sight, so later lookups by group never return null.
    for( Map.Entry<String, Map<String, Object>> entry : source.entrySet() )
      {
      if( !target.containsKey( entry.getKey() ) )
        target.put( entry.getKey(), new HashMap<String, Object>() );

      if( !countersMetrics.containsKey( entry.getKey() ) )
        countersMetrics.put( entry.getKey(), new HashMap<String, Object>() );
      Map<String, Object> leafMap = target.get( entry.getKey() );

      for( Map.Entry<String, Object> leafEntry : entry.getValue().entrySet() )
        {
        // time counters are not summed
        if( leafEntry.getKey().endsWith( "_Time" ) )

          continue;

        long val = ( (Number) leafEntry.getValue() ).longValue();

        // Example: slices with X = 5 and X = 7 in the same group leave 12 in target and 7 in
        // countersMetrics, since the metric keeps the largest single value.
        if( leafMap.containsKey( leafEntry.getKey() ) )
          val += ( (Number) leafMap.get( leafEntry.getKey() ) ).longValue();
        leafMap.put( leafEntry.getKey(), val );

        long counterValue = ( (Number) leafEntry.getValue() ).longValue();
        if( countersMetrics.get( entry.getKey() ).containsKey( leafEntry.getKey() ) )
          {
          long metricsValue = ( (Number) countersMetrics.get( entry.getKey() ).get( leafEntry.getKey() ) ).longValue();
          if( metricsValue > counterValue )
            counterValue = metricsValue;
          }
        countersMetrics.get( entry.getKey() ).put( leafEntry.getKey(), counterValue );
        }
      }
    }

  /**
   * Summarises one node's slices into resultMap as duration, summed counters and, when not
   * sampling, tuple totals. It also folds each slice's counters and duration into the maxima in
   * countersMetrics that are shared across the whole flow.
   */
  private void calcAndAddMetricsFromSlices( boolean weAreSampling, Map<String, Object> resultMap,
                                            List<Map<String, Object>> slices, long currentTimeMillis,
                                            long appFinishedTime, Map<String, Map<String, Object>> countersMetrics )
    {
    long minRunTime = Long.MAX_VALUE, maxFinishTime = Long.MIN_VALUE, tuplesRead = 0, tuplesWritten = 0;
    Map<String, Map<String, Object>> accumCounters = new HashMap<>();

    if( slices != null )
      for( Map<String, Object> slice : slices )
        {
        SliceMeta sliceMeta = new SliceMeta( slice );

        // A slice without a runTime counts as 0, which forces the 0 duration below. A slice
        // without a finishedTime counts as 0 and only matters if every slice lacks one.
        minRunTime = Math.min( minRunTime, sliceMeta.getLongAttribute( ProcessSchema.Process.runTime, 0L ) );
        maxFinishTime = Math.max( maxFinishTime, sliceMeta.getLongAttribute( ProcessSchema.Process.finishedTime, 0L ) );

        tuplesRead += sliceMeta.getLongAttribute( ProcessSchema.Process.tuplesRead, 0L );
        tuplesWritten += sliceMeta.getLongAttribute( ProcessSchema.Process.tuplesWritten, 0L );

        Map<String, Map<String, Object>> sliceCounters = (Map<String, Map<String, Object>>) slice
            .get( ProcessSchema.Process.counters );

        if( sliceCounters != null )
          addCountersInto( accumCounters, sliceCounters, countersMetrics );

        if( slice.get( ProcessSchema.Process.duration ) != null )
          {
          long duration = ( (Number) slice.get( ProcessSchema.Process.duration ) ).longValue();
          // Keeps the longest single slice duration seen across all nodes in the
          // DRIVEN_PROPERTIES_KEY group.
          if( countersMetrics.get( DRIVEN_PROPERTIES_KEY ).containsKey( ProcessSchema.Process.duration ) )
            {
            long metricsValue = ( (Number) countersMetrics.get( DRIVEN_PROPERTIES_KEY ).get(
                ProcessSchema.Process.duration ) ).longValue();
            if( metricsValue > duration )
              duration = metricsValue;
            }
          countersMetrics.get( DRIVEN_PROPERTIES_KEY ).put( ProcessSchema.Process.duration, duration );
          }
        }

    // no slice, or a slice without a run time, yields no duration
    if( minRunTime == 0 || minRunTime == Long.MAX_VALUE )
      resultMap.put( ProcessSchema.Process.duration, 0 );
    else
      resultMap.put( ProcessSchema.Process.duration,
          ( maxFinishTime == 0 ? ( appFinishedTime == 0 ? currentTimeMillis : appFinishedTime ) : maxFinishTime ) -
              minRunTime );

    resultMap.put( ProcessSchema.Process.counters, accumCounters );

    // Tuple totals are omitted when only a sample of the slices was loaded, since the sum would
    // cover just that sample.
    if( !weAreSampling )
      {
      resultMap.put( ProcessSchema.Process.tuplesRead, tuplesRead );
      resultMap.put( ProcessSchema.Process.tuplesWritten, tuplesWritten );
      }
    }

  /**
   * Adds id-prefix values to the slice query so that an estimated countSlices * i / 16 slices come
   * back, with i the largest value up to 15 whose estimate does not exceed the threshold. Counts
   * below the threshold add nothing.
   */
  void applySamplePredicate( long countSlices, MultivaluedHashMap<String, String> slicesParams )
    {
    if( countSlices < context.flowRenderSampleThreshold )
      return;

    int i = 15;

    // pick how many of the 16 id prefixes keep the sample within the threshold
    while( i > 0 && ( countSlices * i / 16 ) > context.flowRenderSampleThreshold )
      i--;

    for( int x = 0; x < i; x++ )
      slicesParams.add( "id", Character.toString( SLICE_SAMPLE_PREFIX[ x ] ) );
    }

  /**
   * Fills slicesByKindByParent with the step slices, keyed by parent id and then by slice kind,
   * and returns how many were loaded. An expected count of 0 returns 0 without querying. The query
   * parameters are changed in place, including the paging offset.
   */
  private long loadSlicesIntoByKindByParentMap(
      Map<String, MultivaluedMap<String, Map<String, Object>>> slicesByKindByParent, Collection<String> stepIds,
      MultivaluedHashMap<String, String> slicesParams, long countStepSlices, ESScopeClient client )
    {
    slicesParams.addAll( "parent-id", stepIds );
    slicesParams.add( ScopeTarget.TYPE.toString(), ProcessType.slice.toString() );
    slicesParams.add( "parent-type", ProcessType.step.toString() );
    addAdditionalQueryFields( slicesParams, predefinedSliceFields );

    QueryResult<Query, SliceMeta> slicesResult;
    long totalSlices = 0;

    if( countStepSlices == 0 )
      return totalSlices;

    // Sampling starts only with a positive threshold and an expected count at or above it; this is
    // the same test doExecute uses for the isSampled flag.
    if( context.flowRenderSampleThreshold > 0 && countStepSlices >= context.flowRenderSampleThreshold )
      applySamplePredicate( countStepSlices, slicesParams );

    // These fields are always requested, because the grouping, the duration and the tuple totals
    // below read them.
    List<String> requiredSliceFields = Arrays
        .asList( ProcessSchema.Process.id, ChildSchema.ProcessChild.parents, SliceSchema.Slice.kind,
            ProcessSchema.Process.runTime, ProcessSchema.Process.finishedTime, ProcessSchema.Process.tuplesRead,
            ProcessSchema.Process.tuplesWritten );
    addAdditionalQueryFields( slicesParams, requiredSliceFields );

    // The page size is the expected count. If more rows match, the loop below keeps fetching from
    // the current offset.
    slicesParams.add( "limit", Long.toString( countStepSlices ) );
    slicesResult = ScopeQuery.executeListQueryFromParams( client, slicesParams );

    while( slicesResult != null && slicesResult.size() != 0 ) // while because we might exceed the result size limit
      {
      for( Map<String, Object> slice : slicesResult.getResult().values() )
        {
        String stepId = null, nodeId = null;
        @SuppressWarnings("unchecked")
        List<Map<String, String>> parents = (List<Map<String, String>>) slice
            .get( ChildSchema.ProcessChild.parents );

        // If a slice lists several node or step parents, the last one of each type wins.
        for( Map<String, String> parent : parents )
          {
          if( ProcessType.node.name().equals( parent.get( ProcessSchema.Process.type ) ) )
            nodeId = parent.get( ProcessSchema.Process.id );
          else if( ProcessType.step.name().equals( parent.get( ProcessSchema.Process.type ) ) )
            stepId = parent.get( ProcessSchema.Process.id );
          }

        // we have assumed all children are either nodes or steps, so fallback to steps here
        String parentId = nodeId != null ? nodeId : stepId;

        if( slicesByKindByParent.get( parentId ) == null )
          slicesByKindByParent.put( parentId, new MultivaluedHashMap<String, Map<String, Object>>() );

        String sliceKind = (String) slice.get( SliceSchema.Slice.kind );
        slicesByKindByParent.get( parentId ).add( sliceKind, slice );
        }
      totalSlices += slicesResult.size();
      // fetch the next batch while more slices remain
      if( totalSlices < slicesResult.getTotalSize() )
        {
        // The old offset is removed first so the query carries a single "from" value. Example:
        // 1000 rows loaded out of a total of 2500 sets "from" to 1000.
        slicesParams.remove( "from" );
        slicesParams.add( "from", Long.toString( totalSlices ) );
        slicesResult = ScopeQuery.executeListQueryFromParams( client, slicesParams );
        }
      else
        slicesResult = null;
      }

    return totalSlices;
    }

  /**
   * Returns a copy of each step with its nodes and their slice metrics.
   */
  public List<Map<String, Object>> processStepsNodesSlices( Map<String, Set<String>> nodeIdsByStepId,
                                                            Map<String, MultivaluedMap<String, Map<String,
                                                                Object>>> slicesByKindByParent,
                                                            QueryResult<Query, StepMeta> stepsResult,
                                                            QueryResult<Query, NodeMeta> nodesResult,
                                                            long appFinishedTime,
                                                            List<Map<String, Object>> flowTraps,
                                                            Map<String, Object> processedFlowObject,
                                                            boolean deriveNodeGraphs,
                                                            Map<String, Map<String, Object>> countersMetrics,
                                                            boolean includeSlices )
    {
    Map<String, Object> graph;
    long currentTimeMillis = System.currentTimeMillis();
    List<Map<String, Object>> finalizedSteps = new ArrayList<>();

    for( Map<String, Object> step : stepsResult.getResult().values() ) // could have multiple steps
      {
      // The shallow copy lets "nodes" be added without touching the query result's row.
      Map<String, Object> stepCopy = new HashMap<>( step );
      String stepId = (String) stepCopy.get( ProcessSchema.Process.id );
      String stepName = (String) stepCopy.get( ProcessSchema.Process.name );
      Set<String> stepIdSet = new HashSet<>();
      stepIdSet.add( stepId );
      List<Map<String, Object>> nodes = new ArrayList<>();
      Map<String, Object> stepGraph = null;

      if( deriveNodeGraphs )
        {
        stepGraph = ESGraphClient.filterGraphByStepIds( processedFlowObject, stepIdSet );

        for( String kind : new String[]{SliceKind.MAPPER.name(), SliceKind.REDUCER.name()} )
          {
          // The MAPPER pass asks for the mapper side of the split at CoGroup or GroupBy and the
          // REDUCER pass for the other side. A side with no vertices gets no entry, so a step with
          // no grouping yields only a mapper node.
          graph = ESGraphClient.bisectStepGraphBySpliceTypes( stepGraph, flowTraps, partitionSpliceTypes,
              SliceKind.MAPPER.name().equals( kind ) );

          if( graph.get( ElementGraphSchema.ElementGraph.vertices ) == null ||
              ( (List) graph.get( ElementGraphSchema.ElementGraph.vertices ) ).isEmpty() )

            continue;

          List<Map<String, Object>> slices = null;

          if( slicesByKindByParent.get( stepId ) != null )
            slices = slicesByKindByParent.get( stepId ).get( kind );

          if( slices == null )
            slices = new ArrayList<>();

          String countKey = getCountKey( kind );
          // The step's declared count for this kind is compared with the slices loaded to decide
          // whether the entry is sampled; a missing count is 0.
          long totalCount = stepCopy.get( countKey ) != null ? ( (Number) stepCopy.get( countKey ) ).longValue() : 0;

          addStepNodeEntry( nodes, null, stepName, (String) stepCopy.get( ProcessSchema.Process.status ), kind,
              graph, slices, includeSlices, totalCount, appFinishedTime, currentTimeMillis, countersMetrics );
          }
        }
      else if( nodeIdsByStepId.get( stepId ) != null )
        {
        List<Map<String, Object>> nodesInOrder = new ArrayList<>();

        for( String nodeId : nodeIdsByStepId.get( stepId ) )

          nodesInOrder.add( nodesResult.get( nodeId ) );

        // Orders nodes by ordinal when both are present and differ, then by name, then by kind.
        // Otherwise they tie and keep the set's iteration order.
        Collections.sort( nodesInOrder, new Comparator<Map<String, Object>>()
        {
        @Override
        public int compare( Map<String, Object> o1, Map<String, Object> o2 )
          {
          Number ord1 = (Number) o1.get( EdgeSchema.Edge.ordinal );
          Number ord2 = (Number) o2.get( EdgeSchema.Edge.ordinal );

          if( ord1 != null && ord2 != null && !ord1.equals( ord2 ) )
            return ord1.intValue() > ord2.intValue() ? 1 : -1;

          if( o1.get( ProcessSchema.Process.name ) != null && o2.get( ProcessSchema.Process.name ) != null )

            return ( (String) o1.get( ProcessSchema.Process.name ) )
                .compareTo( (String) o2.get( ProcessSchema.Process.name ) );

          if( o1.get( SliceSchema.Slice.kind ) != null && o2.get( SliceSchema.Slice.kind ) != null )

            return ( (String) o1.get( SliceSchema.Slice.kind ) )
                .compareTo( (String) o2.get( SliceSchema.Slice.kind ) );

          return 0;
          }
        } );

        for( Map<String, Object> node : nodesInOrder )
          {
          String nodeId = (String) node.get( ProcessSchema.Process.id );
          String kind = (String) node.get( SliceSchema.Slice.kind );
          String name = (String) node.get( ProcessSchema.Process.name );
          // A node without a name is shown under its step's name.
          name = StringUtils.isNotEmpty( name ) ? name : stepName;
          String status = (String) node.get( ProcessSchema.Process.status );

          // Synthetic nodes take their graph from the flow graph, bisected by their kind; the step
          // graph is filtered at most once per step. Other nodes use their own graph, narrowed to
          // this step.
          if( Boolean.TRUE.equals( node.get( NodeSchema.Node.isSynthetic ) ) )
            {
            if( stepGraph == null )
              stepGraph = ESGraphClient.filterGraphByStepIds( processedFlowObject, stepIdSet );

            graph = ESGraphClient.bisectStepGraphBySpliceTypes( stepGraph, flowTraps, partitionSpliceTypes,
                SliceKind.MAPPER.name().equals( kind ) );
            }
          else
            graph = ESGraphClient.filterGraphByStepIds( (Map) node.get( FlowSchema.Flow.graph ), stepIdSet );

          List<Map<String, Object>> slices = null;

          if( slicesByKindByParent.get( nodeId ) != null )
            slices = slicesByKindByParent.get( nodeId ).get( kind );

          if( slices == null )
            slices = new ArrayList<>();

          String countKey = getCountKey( kind );
          long totalCount = node.get( countKey ) != null ? ( (Number) node.get( countKey ) ).longValue() : 0;

          addStepNodeEntry( nodes, nodeId, name, status, kind, graph, slices, includeSlices, totalCount,
              appFinishedTime, currentTimeMillis, countersMetrics );
          }
        }
      stepCopy.put( "nodes", nodes );
      finalizedSteps.add( stepCopy );
      }

    return finalizedSteps;
    }

  /**
   * Builds one node entry from the node's slices and appends it to resultNodesList. A null nodeId
   * leaves the id out, as happens for the entries that are derived per step.
   */
  private boolean addStepNodeEntry( List<Map<String, Object>> resultNodesList, String nodeId, String name,
                                    String status, String sliceKind, Map<String, Object> nodeGraph,
                                    List<Map<String, Object>> nodeSlices, boolean includeSlices, long totalSlices,
                                    long appFinishedTime, long currentTimeMillis,
                                    Map<String, Map<String, Object>> countersMetrics )
    {
    Map<String, Object> resultMap = new HashMap<>();

    // The entry counts as sampled whenever the declared total differs from the number of slices
    // loaded. Example: 40 declared and 10 loaded means sampling, so tuple totals are omitted.
    calcAndAddMetricsFromSlices( totalSlices != nodeSlices.size(), resultMap, nodeSlices, currentTimeMillis,
        appFinishedTime, countersMetrics );

    if( nodeId != null )
      resultMap.put( ProcessSchema.Process.id, nodeId );

    resultMap.put( "name", name );
    resultMap.put( "kind", sliceKind );
    resultMap.put( "status", status );
    resultMap.put( "slices", includeSlices ? nodeSlices : new ArrayList<>() );
    resultMap.put( FlowSchema.Flow.graph, nodeGraph );
    // Reports the larger of the declared and loaded counts, so an entry never shows fewer slices
    // than it holds.
    resultMap.put( "totalSlices", ( totalSlices < nodeSlices.size() ? nodeSlices.size() : totalSlices ) );

    resultNodesList.add( resultMap );

    return true;
    }

  /**
   * Maps a slice kind to the count field read from its step or node row. Any other kind, or null,
   * uses countSlices.
   */
  private String getCountKey( String kind )
    {
    return SliceKind.MAPPER.name().equals( kind ) ? ProcessSchema.Process.countMappers :
        SliceKind.REDUCER.name().equals( kind ) ? ProcessSchema.Process.countReducers :
            SliceKind.PARTITIONED.name().equals( kind ) ? ProcessSchema.Process.countPartitions :
                SliceKind.SPLIT.name().equals( kind ) ? ProcessSchema.Process.countSplits :
                    ProcessSchema.Process.countSlices;
    }
  }
