/*
 * Reads flow documents from Elasticsearch and reshapes the graph stored in each one into views for
 * display: element, assembly, contracted, filtered by step, or cut at a splice vertex. Graphs are
 * plain maps that hold a vertices list and an edges list, with keys taken from the schema
 * constants. getGraph fetches each requested id, narrows its graph with narrowDocumentWithEdges
 * and can then filter it by step ids. The assembly and element views narrow the graph, or build a
 * taps-only graph when none is stored, and then enrichFlowGraph decorates the vertices from the
 * source, sink and trap lists and attaches trap vertices. contractGraph starts from the assembly
 * view and collapses chains of pass-through vertices. Most helpers are static, and several change
 * the lists and maps they are given instead of copying them.
 */
package driven.common.es.client.core;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import driven.common.datamodel.render.SingleAppRenderer;
import driven.common.es.client.ESClientProvider;
import driven.common.es.query.GraphQuery;
import driven.common.es.query.Request;
import driven.common.es.response.query.QueryResult;
import driven.common.util.MultivaluedHashMap;
import driven.management.graph.Edge;
import driven.management.graph.TapMeta;
import driven.management.graph.Vertex;
import driven.management.info.TapRole;
import driven.management.meta.GraphType;
import driven.management.schema.EdgeSchema;
import driven.management.schema.ElementGraphSchema;
import driven.management.schema.FlowSchema;
import driven.management.schema.PipeSchema;
import driven.management.schema.ProcessSchema;
import driven.management.schema.TapSchema;
import driven.management.schema.VertexSchema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers do the graph reshaping. Only the document fetch uses the client and index alias
 * that come from the superclass.
 */
public class ESGraphClient extends ESCascadingIndexClient {

	private static final String HIVE_FLOW_TEXT = "Hive flow";
	/**
	 * Key set to TRUE on each vertex and edge that buildTapsDoc and generateVerticesAndTieEdges
	 * synthesize, which marks them apart from vertices and edges read from the document.
	 */
	private static final String FABRICATED = "fabricated";

	public ESGraphClient(ESClientProvider clientProvider) {
		super(clientProvider);
	}

	/**
	 * Maps each requested id to its narrowed graph document. An id whose flow has no stored source
	 * is still present as a key, with a null value, and duplicate ids collapse into one entry.
	 */
	public QueryResult getGraph(Request<GraphQuery> request) {
		GraphQuery query = request.getQuery();
		Collection<String> ids = query.getIDs();
		Map<String, Map<String, Object>> result = new HashMap<String, Map<String, Object>>();
		for (String id : ids) {
			result.put(id, getDocument(id, query));
		}
		return new QueryResult<>(query, result);
	}

	/**
	 * Used when a query names no edge types: the requested type plus all its child types.
	 */
	private static Set<GraphType> getDefaultEdgeTypes(GraphType type) {
		Set<GraphType> edgeTypes = new HashSet<>();
		edgeTypes.add(type);
		Collections.addAll(edgeTypes, type.getChildren());
		return edgeTypes;
	}

	/**
	 * Fetches the stored source and applies the query's options in a fixed order: edge types, then
	 * the logical-edge filter, then narrowing, then step filtering. A missing flow returns null
	 * before any of these run.
	 */
	private Map<String, Object> getDocument(String id, GraphQuery query) {
		Map<String, Object> document = getDocument(id);
		if (document == null) {
			return null;
		}
		// Edge types given in the query replace the defaults completely; they are not merged with
		// the children of the graph type.
		Set<GraphType> edgeTypes = query.getEdgeTypes() != null ? query.getEdgeTypes() : getDefaultEdgeTypes(query
				.getType());
		Boolean logicalFilter = query.getLogicalFilter();
		// Element graphs default to non-logical edges only. A null filter is turned into FALSE, so
		// edges flagged as logical are dropped, while for other types a null filter keeps both
		// kinds.
		if (logicalFilter == null && query.getType().equals(GraphType.element)) {
			logicalFilter = Boolean.FALSE;
		}
		GraphType retainTerminalEdgeType = query.getRetainTerminalEdgeType();
		Map<String, Object> result = narrowDocumentWithEdges(query.getType(), edgeTypes, logicalFilter,
				retainTerminalEdgeType, document);
		// Step filtering runs on the narrowed result, so it sees only the vertices that narrowing
		// kept and the graphType values they carry.
		if (query.getStepIds() != null) {
			result = filterGraphByStepIds(result, query.getStepIds());
		}
		return result;
	}

	/**
	 * getAndFlattenMap returns an empty map when the flow has no graph key and the first element
	 * when the graph is stored as a list, so a flow without vertices counts as 0.
	 */
	public static long getGraphVertexCount(Map<String, Object> document) {
		Map<String, Object> graph = getAndFlattenMap(document, FlowSchema.Flow.graph);
		if (graph != null && graph.containsKey(ElementGraphSchema.ElementGraph.vertices)) {
			return ((List) graph.get(ElementGraphSchema.ElementGraph.vertices)).size();
		}
		return 0;
	}

	/**
	 * The narrowing that getDocument applies when a query sets no overrides: default edge types,
	 * the element-only logical filter, and no user-tap retention.
	 */
	public static Map<String, Object> narrowDocument(GraphType type, Map<String, Object> document) {
		return narrowDocumentWithEdges(type, getDefaultEdgeTypes(type), type.equals(GraphType.element) ? Boolean.FALSE : null, null, document);
	}
	private static Map<String,Object> buildTapsDoc(GraphType graphType, Map<String, Object> document){
		Map<String, Object> result = new HashMap<String,Object>();
		List<Map<String, Object>> graphVertices = new ArrayList<>();
		List<Map<String, Object>> graphEdges = new ArrayList<>();
		result.put(ElementGraphSchema.ElementGraph.vertices, graphVertices);
		result.put(ElementGraphSchema.ElementGraph.edges, graphEdges);
		result.put(VertexSchema.Vertex.graphType, graphType.toString());
		for (Map.Entry<String, Object> entry : document.entrySet()) {
			if (!(entry.getValue() instanceof Collection) && !(entry.getValue() instanceof Map)) {
				result.put(entry.getKey(), entry.getValue());
			}
		}
		// create tie tap
		Map<String, Object> tieTapsVertex = new HashMap<String, Object>();
		// The tie vertex id comes from the flow id, which keeps it apart from the tap ids used for
		// the other vertices.
		String tieVertexID = document.get(ProcessSchema.Process.id) + "_FAKE_VERTEX_ID";
		tieTapsVertex.put(ProcessSchema.Process.id, tieVertexID);
		tieTapsVertex.put(VertexSchema.Vertex.graphType, GraphType.element.name());
		// The tie vertex has no tap role, so it gets an empty role string instead of a source or
		// sink role.
		tieTapsVertex.put(EdgeSchema.Edge.role, "");
		tieTapsVertex.put(FABRICATED, Boolean.TRUE);
		graphVertices.add(tieTapsVertex);
		// tie the source taps to the tie vertex
		generateVerticesAndTieEdges((List<Map<String, Object>>) document.get(FlowSchema.Flow.sources),tieVertexID,FlowSchema.Flow.sources,
				(String)document.get(ProcessSchema.Process.status),graphVertices,graphEdges);
		// tie the sink taps to the tie vertex
		generateVerticesAndTieEdges((List<Map<String, Object>>) document.get(FlowSchema.Flow.sinks),tieVertexID,FlowSchema.Flow.sinks,
				(String)document.get(ProcessSchema.Process.status),graphVertices,graphEdges);
		
		return result;
	}
	/**
	 * Turns each tap into a tap vertex and links it to the tie vertex. Edges point toward the tie
	 * vertex for sources and away from it for sinks, so the flow reads from left to right.
	 */
	private static void generateVerticesAndTieEdges(List<Map<String,Object>> taps, String tieVertexID, String tapType, 
			String flowStatus, List<Map<String, Object>> graphVertices, List<Map<String, Object>> graphEdges){
			// A missing sources or sinks list makes the cast yield null, which adds no vertices
			// or edges.
			if (taps == null) {
				return;
			}
			for (Map<String, Object> tap : taps) {
				// Copies each tap map, so the extra keys added below go only into the vertex and
				// not into the document's tap entry.
				Map<String, Object> vertex = new HashMap<String, Object>(tap);
				vertex.put(VertexSchema.Vertex.graphType, GraphType.tap.name());
				vertex.put(EdgeSchema.Edge.role, FlowSchema.Flow.sources.equals(tapType) == true ? TapRole.source.name() : TapRole.sink.name());
				vertex.put(FABRICATED,Boolean.TRUE);
				// Every synthesized tap vertex takes the status of the whole flow, since there are
				// no per-step vertices to carry one.
				vertex.put(ProcessSchema.Process.status,flowStatus);
				graphVertices.add(vertex);
				// create tie edge
		        Map<String, Object> sourceEdge = new HashMap<String, Object>();
		        // Edge ids come from the tap id, so each tap yields exactly one tie edge.
		        sourceEdge.put(ProcessSchema.Process.id, tap.get(ProcessSchema.Process.id) + "_FAKE_EDGE_ID");
		        sourceEdge.put(EdgeSchema.Edge.sourceID, FlowSchema.Flow.sources.equals(tapType) == true ? tap.get(ProcessSchema.Process.id) : tieVertexID);
		        sourceEdge.put(EdgeSchema.Edge.targetID, FlowSchema.Flow.sources.equals(tapType) == true ? tieVertexID : tap.get(ProcessSchema.Process.id));
		        sourceEdge.put(VertexSchema.Vertex.graphType, GraphType.element.name());
		        sourceEdge.put(EdgeSchema.Edge.resultResolved, new HashMap<String, Object>());
		        sourceEdge.put(FABRICATED,Boolean.TRUE);
		        graphEdges.add(sourceEdge);
		     }
		}
	/**
	 * Builds the assembly view: edges of type assembly or pipe, plus element edges that touch user
	 * taps, so sources and sinks stay attached to the assemblies. When the flow has no graph, the
	 * taps-only document is used instead. Both paths then pass through enrichFlowGraph.
	 */
	public static Map<String, Object> narrowAndEnrichDocumentAssembly(Map<String, Object> document) {
		Set<GraphType> edgeTypes = new HashSet( Arrays.asList(GraphType.assembly, GraphType.pipe));
            
		Map<String, Object> graph = getAndFlattenMap(document, FlowSchema.Flow.graph);
		Map<String, Object> flowDesc = getAndFlattenMap(document, FlowSchema.Flow.flowDescriptor);
		
		
		// getAndFlattenMap gives an empty map for a missing graph key, so flows with no stored
		// graph take the synthetic branch.
		Map<String, Object> narrowedDoc = isHiveFlowWithNoGraph(graph, flowDesc) ? buildTapsDoc(GraphType.assembly,document)
				: narrowDocumentWithEdges(GraphType.assembly, edgeTypes, null, GraphType.element, document);
		// A flow with no sources, sinks or traps key gets an empty list, so enrichFlowGraph always
		// receives three lists.
		return enrichFlowGraph(narrowedDoc, document.containsKey(FlowSchema.Flow.sources) ? (List<Map<String, Object>>) document
				.get(FlowSchema.Flow.sources) : new ArrayList<Map<String, Object>>(), document.containsKey(FlowSchema.Flow.sinks) ? (List<Map<String, Object>>) document
				.get(FlowSchema.Flow.sinks) : new ArrayList<Map<String, Object>>(), document.containsKey(FlowSchema.Flow.traps) ? (List<Map<String, Object>>) document
				.get(FlowSchema.Flow.traps) : new ArrayList<Map<String, Object>>());
	}

	// same as the assembly graph, but narrowed to element and pipe edges
	public static Map<String, Object> narrowAndEnrichDocumentElement(Map<String, Object> document) {
		// Unlike the assembly view, this path drops logical edges (filter FALSE) and does not
		// retain extra edges around user taps.
		Set<GraphType> edgeTypes = new HashSet( Arrays.asList(GraphType.element, GraphType.pipe));
		Map<String, Object> graph = getAndFlattenMap(document, FlowSchema.Flow.graph);
		Map<String, Object> flowDesc = getAndFlattenMap(document, FlowSchema.Flow.flowDescriptor);
		Map<String, Object> narrowedDoc = isHiveFlowWithNoGraph(graph, flowDesc) ? buildTapsDoc(GraphType.element,document)
				:narrowDocumentWithEdges(GraphType.element, edgeTypes, Boolean.FALSE, null,
				document);
		return enrichFlowGraph(
				narrowedDoc,
                document.containsKey(FlowSchema.Flow.sources) ? (List<Map<String, Object>>) document
                        .get(FlowSchema.Flow.sources) : new ArrayList<Map<String, Object>>(),
                document.containsKey(FlowSchema.Flow.sinks) ? (List<Map<String, Object>>) document
                        .get(FlowSchema.Flow.sinks) : new ArrayList<Map<String, Object>>(),
                document.containsKey(FlowSchema.Flow.traps) ? (List<Map<String, Object>>) document
                        .get(FlowSchema.Flow.traps) : new ArrayList<Map<String, Object>>());
	}
	@SuppressWarnings("unchecked")
	private static boolean isHiveFlowWithNoGraph(Map<String,Object> graph, Map<String,Object> flowDesc){
		// True when the graph is null or has no entries, which is the case that selects the
		// synthetic taps document; only the graph argument is checked.
		return	graph == null || graph.isEmpty();
	}
	/**
	 * Decides whether v is where a trap should hang. The answer is false as soon as any forward
	 * neighbour has no name or has the same name as the trap, since the trap's extent then goes on
	 * past v. A vertex with no outgoing edges returns true. For example, if v points to vertices
	 * named A and B and the trap is named A, the result is false.
	 */
	private static boolean isLastTrapExtentVertex(Map<String, Object> trapMap, Vertex v,
			MultivaluedHashMap<String, String> forwardEdgeMap, Map<String, Map<String, Object>> vertexById) {
		boolean hasTrap = true;
		// A vertex with no outgoing edges has nothing further along the path, so it always counts
		// as the last extent.
		List<String> edgeTargets = forwardEdgeMap.containsKey(v.getId()) ? forwardEdgeMap.get(v.getId()) : new ArrayList<String>();
		for (String id : edgeTargets) {
			Map<String, Object> targetVertex = vertexById.get(id);
			if (Vertex.getName(targetVertex) == null)
				return false;
			if (Vertex.getName(targetVertex).equals(Vertex.getName(trapMap)))
				return false; // they are in the same step, that says,, trap is
								// no the last in current step of this branch
		}
		return hasTrap;
	}

	/**
	 * Adds the trap as a tap vertex the first time it is seen, then always adds an edge labelled
	 * trap from the extent vertex to it. A trap reached from several branches therefore appears
	 * once, with one edge per branch.
	 */
	@SuppressWarnings("unchecked")
	private static void addTrapVertexAndEdge(Vertex lastTrapExtent, List<Map<String, Object>> graphEdges,
			List<Map<String, Object>> graphVertices, Map<String, Object> trapMap,
			Map<String, Map<String, Object>> vertexById) {
		// vertexById also tracks trap vertices added during this run, which stops a second extent
		// vertex from adding the same trap again.
		if (!vertexById.containsKey(Vertex.getId(trapMap))) {
			Vertex.addGraphType(trapMap, GraphType.tap);
			graphVertices.add(trapMap);
			vertexById.put(Vertex.getId(trapMap), trapMap);
		}
		// Runs on every call, so the trap collects the step ids of every extent vertex that links
		// to it.
		Vertex.addStepIds(trapMap, lastTrapExtent.getStepIds());
		graphEdges.add(Edge.createEdge(lastTrapExtent.getId(), Vertex.getId(trapMap), "trap"));
	}

	/**
	 * Indexes trap taps by name for the lookups done by checkAndAddTrapInfo. Traps without a name
	 * are skipped.
	 */
	private static Map<String, Object> makeTrapNameMap(List<Map<String, Object>> trapTaps) {
		Map<String, Object> trapNameMap = new HashMap<>();
		for (Map<String, Object> trapMap : trapTaps) {
			String name = (String) trapMap.get(TapSchema.Tap.name);
			if (name != null) { // prefer last
			    trapNameMap.put(name, trapMap);
			}
		}
		return trapNameMap;
	}

	/**
	 * Decorates the vertices of an already narrowed graph in place and returns the same map. The
	 * first pass adds tap metadata and display fields to each vertex. The second pass adds display
	 * fields that depend on neighbours and attaches trap vertices. The graph's own vertex and edge
	 * lists are appended to, so they must be mutable.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> enrichFlowGraph(Map<String, Object> flowGraph, List<Map<String, Object>> sourceTaps,
			List<Map<String, Object>> sinkTaps, List<Map<String, Object>> trapTaps) {
		List<Map<String, Object>> graphVertices = getList(flowGraph, ElementGraphSchema.ElementGraph.vertices);
		List<Map<String, Object>> graphEdges = getList(flowGraph, ElementGraphSchema.ElementGraph.edges);
		Map<String, Map<String, Object>> resultEdges = new HashMap<>();
		MultivaluedHashMap<String, String> forwardEdgeMap = new MultivaluedHashMap<>();
		// resultEdges keeps only the last edge seen for each source id, while forwardEdgeMap keeps
		// every target of that source.
		for (Map<String, Object> edge : graphEdges) {
			resultEdges.put((String) edge.get(EdgeSchema.Edge.sourceID), edge);
			forwardEdgeMap.add((String) edge.get(EdgeSchema.Edge.sourceID), (String) edge.get(EdgeSchema.Edge.targetID));
		}
		Map<String, Map<String, Object>> vertexById = new HashMap<>();
		for (Map<String, Object> vertexMap : graphVertices) {
			vertexById.put((String) vertexMap.get(ProcessSchema.Process.id), vertexMap);
		}
		// Tap metadata from sinks overrides sources with the same key, and traps override both,
		// because of the putAll order.
		Map<String, TapMeta> tapMap = TapMeta.fromMapList(sourceTaps);
		tapMap.putAll(TapMeta.fromMapList(sinkTaps));
		tapMap.putAll(TapMeta.fromMapList(trapTaps));
		List<Vertex> vertexList = Vertex.fromMapList(graphVertices);
		for (Vertex v : vertexList) {
			if (v.isTap())
				v.addTapMeta(tapMap);
			if (v.isEdgeTap())
				v.addDisplayFieldsFromTap(tapMap);
			else
				v.addDisplayFieldsFromEdge(resultEdges);
		}
		Map<String, Object> trapNameMap = makeTrapNameMap(trapTaps);
		for (Vertex v : vertexList) {
			v.enrichDisplayFields(forwardEdgeMap, vertexById);
			Map<String, Object> trapMap = v.checkAndAddTrapInfo(trapNameMap);
			// A null trapMap means no trap matched this vertex; otherwise the trap is attached
			// only if this vertex ends the trap's extent.
			if (trapMap != null) {
				if (isLastTrapExtentVertex(trapMap, v, forwardEdgeMap, vertexById)) {
					addTrapVertexAndEdge(v, graphEdges, graphVertices, trapMap, vertexById);
				}
			}
		}
		return flowGraph;
	}

	/**
	 * Builds the contracted view from the assembly view by removing each vertex that has exactly
	 * one incoming and one outgoing edge, where its neighbours are also unbranched on that side,
	 * and bridging around it. For example, in A to B to C to D with B and C such vertices, the
	 * result is A to D in either processing order, because each new edge replaces the neighbour's
	 * single edge entry. Kept vertices are the maps from the input document, so the graphType and
	 * field removals below also show up there.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> contractGraph(Map<String, Object> document) {
		Map<String, Object> assemblyGraph = narrowAndEnrichDocumentAssembly(document);
		Map<String, Object> graph = getAndFlattenMap(document, FlowSchema.Flow.graph);
		// Without a stored graph the synthetic taps view is returned as it is, not contracted.
		if (graph == null || graph.isEmpty() )return assemblyGraph;
		List<Map<String, Object>> graphVertices = getList(assemblyGraph, ElementGraphSchema.ElementGraph.vertices);
		List<Map<String, Object>> graphEdges = getList(assemblyGraph, ElementGraphSchema.ElementGraph.edges);
		Map<String, Map<String, Object>> singleSourceEdgeMap = new HashMap<>();
		Map<String, Map<String, Object>> singleTargetEdgeMap = new HashMap<>();
		Set<String> multiSourceEdgeSet = new HashSet<>();
		Set<String> multiTargetEdgeSet = new HashSet<>();
		// Sorts vertices by out-degree and in-degree. The single maps hold the only outgoing or
		// incoming edge of a vertex, and the multi sets record vertices that have two or more.
		for (Map<String, Object> edge : graphEdges) {
			if (singleSourceEdgeMap.containsKey(edge.get(EdgeSchema.Edge.sourceID))) {
				singleSourceEdgeMap.remove(edge.get(EdgeSchema.Edge.sourceID));
				multiSourceEdgeSet.add((String) edge.get(EdgeSchema.Edge.sourceID));
			} else {
				// A third or later edge from the same vertex finds it in the multi set and stays
				// out of the single map.
				if (!multiSourceEdgeSet.contains(edge.get(EdgeSchema.Edge.sourceID)))
					singleSourceEdgeMap.put((String) edge.get(EdgeSchema.Edge.sourceID), edge);
			}
			if (singleTargetEdgeMap.containsKey(edge.get(EdgeSchema.Edge.targetID))) {
				singleTargetEdgeMap.remove(edge.get(EdgeSchema.Edge.targetID));
				multiTargetEdgeSet.add((String) edge.get(EdgeSchema.Edge.targetID));
			} else {
				if (!multiTargetEdgeSet.contains(edge.get(EdgeSchema.Edge.targetID)))
					singleTargetEdgeMap.put((String) edge.get(EdgeSchema.Edge.targetID), edge);
			}
		}
		List<Map<String, Object>> resultVertices = new ArrayList<>();
		List<Map<String, Object>> generatedEdges = new ArrayList<>();
		Set<String> finalVertexSet = new HashSet<>();
		for (Map<String, Object> vertex : graphVertices) {
			Map<String, Object> sourceEdge = singleSourceEdgeMap.get(vertex.get(ProcessSchema.Process.id));
			Map<String, Object> targetEdge = singleTargetEdgeMap.get(vertex.get(ProcessSchema.Process.id));
			// Removal needs both of the vertex's single edges, and the far end of each must also
			// be unbranched on the side facing this vertex. Otherwise the bridge would merge
			// separate branches.
			if (sourceEdge != null && singleTargetEdgeMap.containsKey(sourceEdge.get(EdgeSchema.Edge.targetID)) && targetEdge != null
					&& singleSourceEdgeMap.containsKey(targetEdge.get(EdgeSchema.Edge.sourceID))) {
				Map<String, Object> newEdge = new HashMap<>();
				newEdge.put(EdgeSchema.Edge.sourceID, targetEdge.get(EdgeSchema.Edge.sourceID));
				newEdge.put(EdgeSchema.Edge.targetID, sourceEdge.get(EdgeSchema.Edge.targetID));
				// Replacing the neighbours' single-edge entries with the new edge lets a later
				// vertex in the same chain bridge from the new edge instead of from an edge to a
				// removed vertex.
				if (singleSourceEdgeMap.containsKey(newEdge.get(EdgeSchema.Edge.sourceID))) {
					singleSourceEdgeMap.put((String) newEdge.get(EdgeSchema.Edge.sourceID), newEdge);
				}
				if (singleTargetEdgeMap.containsKey(newEdge.get(EdgeSchema.Edge.targetID))) {
					singleTargetEdgeMap.put((String) newEdge.get(EdgeSchema.Edge.targetID), newEdge);
				}
				generatedEdges.add(newEdge);
			} else {
				// Kept vertices are all relabelled pipe except taps, and splice and operation
				// details are removed, since the contracted view does not show them.
				if (!vertex.get(VertexSchema.Vertex.graphType).equals(GraphType.tap.toString()))
					vertex.put(VertexSchema.Vertex.graphType, GraphType.pipe.toString());
				vertex.remove(PipeSchema.Pipe.spliceType);
				vertex.remove(PipeSchema.Pipe.operationType);
				resultVertices.add(vertex);
				finalVertexSet.add((String) vertex.get(ProcessSchema.Process.id));
			}
		}
		Map<String, Object> result = new HashMap<>();
		List<Map<String, Object>> resultEdges = new ArrayList<>();
		// Generated edges come first, followed by the original edges, and both pass the same
		// filter. Edges that touch any removed vertex, including intermediate bridges, are
		// dropped.
		generatedEdges.addAll(graphEdges);
		for (Map<String, Object> edge : generatedEdges) {
			String sourceId = (String) edge.get(EdgeSchema.Edge.sourceID);
			String targetId = (String) edge.get(EdgeSchema.Edge.targetID);
			if (finalVertexSet.contains(sourceId) && finalVertexSet.contains(targetId)) {
				edge.remove(EdgeSchema.Edge.spliceInputType);
				resultEdges.add(edge);
			}
		}
		result.put(ElementGraphSchema.ElementGraph.vertices, resultVertices);
		result.put(ElementGraphSchema.ElementGraph.edges, resultEdges);
		result.put(VertexSchema.Vertex.graphType, SingleAppRenderer.APP_GRAPH_TYPE_CONTRACTED);
		return result;
	}

	/**
	 * Cuts a step graph at the first vertex whose spliceType is in spliceTypes. It keeps that
	 * vertex plus everything upstream of it when before is true, or everything downstream when it
	 * is false. For example, with A to B to C and B as the splice vertex, before keeps A and B
	 * with the edge A to B, and after keeps B and C with B to C. Trap vertices are then attached
	 * again within the cut.
	 */
	public static Map<String, Object> bisectStepGraphBySpliceTypes(Map<String, Object> graph, List<Map<String, Object>> stepTraps,
			Set<String> spliceTypes, boolean before) {
		List<Map<String, Object>> graphVertices = getList(graph, ElementGraphSchema.ElementGraph.vertices);
		List<Map<String, Object>> graphEdges = getList(graph, ElementGraphSchema.ElementGraph.edges);
		Map<String, Object> trapNameMap = makeTrapNameMap(stepTraps);
		Map<String, Object> newResult = new HashMap<String,Object>();
		for (Map<String, Object> vertex : graphVertices) {
			if (vertex.containsKey(PipeSchema.Pipe.spliceType) && spliceTypes.contains(vertex.get(PipeSchema.Pipe.spliceType))) {

				// Reversing the edges when before is true makes the same reachability walk collect
				// ancestors instead of descendants.
				MultivaluedHashMap<String, String> directedEdgeMap = new MultivaluedHashMap<>();
				for (Map<String, Object> edge : graphEdges) {
					String sourceId = (String) edge.get(EdgeSchema.Edge.sourceID);
					String targetId = (String) edge.get(EdgeSchema.Edge.targetID);
					if (before)
						directedEdgeMap.add(targetId, sourceId);
					else
						directedEdgeMap.add(sourceId, targetId);
				}
				String id = (String) vertex.get(ProcessSchema.Process.id);
				Set<String> retainedVertices = accumulateDirectedVertices(directedEdgeMap, id);
				// The splice vertex is not reachable from itself, so it is added explicitly.
				retainedVertices.add(id);
				List<Map<String, Object>> newGraphVertices = filterVertices(graphVertices, retainedVertices);
				List<Map<String, Object>> newGraphEdges = filterEdgesByRetainedVertices(graphEdges, retainedVertices);
                MultivaluedHashMap<String, String> forwardEdgeMap = new MultivaluedHashMap<>();
                for (Map<String, Object> edge: newGraphEdges) {
                    forwardEdgeMap.add((String) edge.get(EdgeSchema.Edge.sourceID), (String) edge.get(EdgeSchema.Edge.targetID));
                }
                Map<String, Map<String, Object>> vertexById = new HashMap<>();
                for (Map<String, Object> vertexMap : newGraphVertices) {
                    vertexById.put((String) vertexMap.get(ProcessSchema.Process.id), vertexMap);
                }
                // Iterates over a copy taken with toArray because addTrapVertexAndEdge appends to
                // newGraphVertices inside the loop. Trap vertices added this way are not examined
                // again.
                for (Object o : newGraphVertices.toArray()) {
                    Vertex v = new Vertex((Map<String, Object>) o);
                    Map<String, Object> trapMap = v.checkAndAddTrapInfo(trapNameMap);
                    if (trapMap != null) {
                        if (isLastTrapExtentVertex(trapMap, v, forwardEdgeMap, vertexById)) {
                            addTrapVertexAndEdge(v, newGraphEdges, newGraphVertices, trapMap, vertexById);
                        }
                    }
                }
                newResult.put(ElementGraphSchema.ElementGraph.vertices, newGraphVertices);
				newResult.put(ElementGraphSchema.ElementGraph.edges, newGraphEdges);
				return newResult;
			}
		}
		// No splice vertex: the before side keeps the whole graph and the after side is empty.
		List<Map<String, Object>> newGraphVertices = new ArrayList<>();
		List<Map<String, Object>> newGraphEdges = new ArrayList<>();
		if (before) {
			newGraphEdges.addAll(graphEdges);
			newGraphVertices.addAll(graphVertices);
		}
		newResult.put(ElementGraphSchema.ElementGraph.vertices, newGraphVertices);
		newResult.put(ElementGraphSchema.ElementGraph.edges, newGraphEdges);
		return newResult;
	}

	/**
	 * Collects every id reachable from id through directedEdgeMap, not including id itself. An id
	 * with no entry gives an empty set.
	 */
	static Set<String> accumulateDirectedVertices(MultivaluedHashMap<String, String> directedEdgeMap, String id) {
		Set<String> adjacents = new HashSet<>();
		if (!directedEdgeMap.containsKey(id)) {
			return adjacents;
		}
		adjacents.addAll(directedEdgeMap.get(id));
		// Results of the recursion go into a separate set because adding to adjacents while
		// iterating over it would throw ConcurrentModificationException.
		Set<String> moreAdjacents = new HashSet<>();
		for (String adjacentId : adjacents) {
			moreAdjacents.addAll(accumulateDirectedVertices(directedEdgeMap, adjacentId));
		}
		adjacents.addAll(moreAdjacents);
		return adjacents;
	}

	/**
	 * Keeps an edge only when both endpoints are retained, in the original order and as the same
	 * map objects.
	 */
	static List<Map<String, Object>> filterEdgesByRetainedVertices(List<Map<String, Object>> graphEdges, Set<String> retainedVertices) {
		List<Map<String, Object>> resultEdges = new ArrayList<>();
		for (Map<String, Object> edge : graphEdges) {
			String sourceId = (String) edge.get(EdgeSchema.Edge.sourceID);
			String targetId = (String) edge.get(EdgeSchema.Edge.targetID);
			if (retainedVertices.contains(sourceId) && retainedVertices.contains(targetId)) {
				resultEdges.add(edge);
			}
		}
		return resultEdges;
	}

	/**
	 * Keeps vertices whose id is retained, in the original list order.
	 */
	static List<Map<String, Object>> filterVertices(List<Map<String, Object>> graphVertices, Set<String> retainedVertices) {
		List<Map<String, Object>> resultVertices = new ArrayList<>();
		for (Map<String, Object> vertex: graphVertices) {
			String id = (String)vertex.get(ProcessSchema.Process.id);
			if (retainedVertices.contains(id)) {
				resultVertices.add(vertex);
			}
		}
		return resultVertices;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> filterGraphByStepIds(Map<String, Object> flowObject, Set<String> stepIds) {
		List<Map<String, Object>> graphVertices = getList(flowObject, ElementGraphSchema.ElementGraph.vertices);
		List<Map<String, Object>> graphEdges = getList(flowObject, ElementGraphSchema.ElementGraph.edges);
		Map<String, Object> result = new HashMap<String,Object>();
		for (Map.Entry<String, Object> entry : flowObject.entrySet()) {
			result.put(entry.getKey(), entry.getValue());
		}
		Set<String> retainedVertices = new HashSet<>();
		for (Map<String, Object> vertex: graphVertices) {
			String type = (String)vertex.get(VertexSchema.Vertex.graphType);

			// Vertices of any other type, such as element, are never kept.
			if (type.equals(GraphType.tap.toString()) || type.equals(GraphType.pipe.toString()) || type.equals(GraphType.assembly.toString())) {
				List<Map<String, Object>> stepIdList = getList(vertex, VertexSchema.Vertex.stepID);
				Set<String> intersectionSet = new HashSet<String>(stepIds);
				// retainAll returns true only when it removed something, so a vertex is dropped
				// only when the intersection changed and ended up empty. For example, with step
				// ids {s1, s2}, a vertex with [s2, s3] is kept and one with [s3] is dropped. An
				// empty stepIds set never changes, so every tap, pipe and assembly vertex is kept,
				// while a vertex with no stepID list is dropped whenever stepIds is not empty.
				if (intersectionSet.retainAll(stepIdList) && intersectionSet.size() == 0)
					continue;
				retainedVertices.add((String)vertex.get(ProcessSchema.Process.id));
			}
		}
		List<Map<String, Object>> resultEdges = filterEdgesByRetainedVertices(graphEdges, retainedVertices);
		List<Map<String, Object>> resultVertices = filterVertices(graphVertices, retainedVertices);
		result.put(ElementGraphSchema.ElementGraph.vertices, resultVertices);
		result.put(ElementGraphSchema.ElementGraph.edges, resultEdges);
		return result;
	}

	/**
	 * Reduces the document's graph to the edges that filterEdges accepts and the vertices those
	 * edges touch. In assembly graphs, child vertices are folded into their top-most ancestor, and
	 * assembly vertices are kept even when no edge touches them. The result also carries the
	 * document's scalar top-level fields and the requested graphType.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> narrowDocumentWithEdges(GraphType graphType, Set<GraphType> edgeTypes, Boolean logicalFilter,
			GraphType retainUserTapEdgeType, Map<String, Object> document) {
		Map<String, Object> graph = getAndFlattenMap(document, FlowSchema.Flow.graph);
		List<Map<String, Object>> graphVertices = getList(graph, ElementGraphSchema.ElementGraph.vertices);
		List<Map<String, Object>> graphEdges = getList(graph, ElementGraphSchema.ElementGraph.edges);
		Map<String, Object> result = new HashMap<String,Object>();
		List<Map<String, Object>> resultVertices = new ArrayList<>();
		List<Map<String, Object>> resultEdges = new ArrayList<>();
		result.put(ElementGraphSchema.ElementGraph.vertices, resultVertices);
		result.put(ElementGraphSchema.ElementGraph.edges, resultEdges);
		result.put(VertexSchema.Vertex.graphType, graphType.toString());
		// Collections and nested maps are left out, so the stored graph, sources and sinks are not
		// copied into the result.
		for (Map.Entry<String, Object> entry : document.entrySet()) {
			if (!(entry.getValue() instanceof Collection) && !(entry.getValue() instanceof Map)) {
				result.put(entry.getKey(), entry.getValue());
			}
		}
		Map<String, String> userTapVertices = new HashMap<>();
		Set<String> filteredOutTapIDs = new HashSet<>();
		// User taps are tap vertices that are not temporary. Their ids are collected so that edges
		// of the retain type touching them can get past the type and logical filters.
		if (retainUserTapEdgeType != null) {
			for (Map<String, Object> vertex : graphVertices) {
				String type = (String) vertex.get(VertexSchema.Vertex.graphType);
				if (type.equals(GraphType.tap.toString())) {
					String role = (String) vertex.get(EdgeSchema.Edge.role);
					// An explicit isTemp flag decides on its own; the intermediate role is checked
					// only when the flag is missing. A tap with isTemp false is a user tap even if
					// its role is intermediate.
					if (vertex.containsKey(TapSchema.Tap.isTemp)) {
						if ((Boolean) vertex.get(TapSchema.Tap.isTemp)) {
							filteredOutTapIDs.add((String) vertex.get(ProcessSchema.Process.id));
							continue;
						}
					} else {
						if (role.equals(TapRole.intermediate.toString())) {
							filteredOutTapIDs.add((String) vertex.get(ProcessSchema.Process.id));
							continue;
						}
					}
					userTapVertices.put((String) vertex.get(ProcessSchema.Process.id), role);
				}
			}
		}
		Set<String> referencedVertices = new HashSet<>();
		Set<String> discardChildVertices = new HashSet<>();
		// Every vertex that has an ancestor is discarded, and its edges are moved to that
		// ancestor, so the assembly view shows only top-level vertices.
		if (graphType.equals(GraphType.assembly)) {
			Map<String, String> parentMap = makeParentMap(graphVertices);
			for (Map<String, Object> v : graphVertices) {
				String id = (String) v.get(ProcessSchema.Process.id);
				if (parentMap.containsKey(id)) {
					discardChildVertices.add(id);
					continue;
				}
				if (v.get(VertexSchema.Vertex.graphType).equals(GraphType.assembly.toString()))
					referencedVertices.add((String) v.get(ProcessSchema.Process.id));
			}
			// From here on graphEdges holds remapped copies, so the stored edges keep their
			// original endpoints.
			graphEdges = remapVertexEdges(graphEdges, discardChildVertices, parentMap);
		}
		// Collections2.filter returns a lazy view, so the predicate runs during this single pass.
		for (Map<String, Object> edge : filterEdges(edgeTypes, graphEdges, logicalFilter, retainUserTapEdgeType, userTapVertices,
				discardChildVertices, filteredOutTapIDs)) {

			String sourceId = (String) edge.get(EdgeSchema.Edge.sourceID);
			referencedVertices.add(sourceId);
			String targetId = (String) edge.get(EdgeSchema.Edge.targetID);
			referencedVertices.add(targetId);
			resultEdges.add(edge);
		}
		// Vertices keep their stored order and are the same maps as in the document.
		for (Map<String, Object> vertex : filterVerticesById(referencedVertices, graphVertices)) {
			resultVertices.add(vertex);
		}
		return result;
	}

	/**
	 * Moves edge endpoints from discarded child vertices to their top-most ancestor and works on
	 * copies. Edges of type tap are dropped, and so are edges that become self-loops, such as one
	 * between two children of the same assembly. Later duplicates of a source and target pair are
	 * dropped too, so the first one wins.
	 */
	private static List<Map<String, Object>> remapVertexEdges(List<Map<String, Object>> graphEdges, Set<String> discardChildVertices,
			Map<String, String> parentMap) {
		List<Map<String, Object>> resultEdges = new ArrayList<>();
		Set<String> uniqueEdgeSet = new HashSet<>();
		for (Map<String, Object> edge : graphEdges) {
			if (edge.get(VertexSchema.Vertex.graphType).equals(GraphType.tap.toString()))
				continue;
			Map<String, Object> copyEdge = new HashMap<>();
			copyEdge.putAll(edge);
			if (discardChildVertices.contains(copyEdge.get(EdgeSchema.Edge.sourceID)))
				copyEdge.put(EdgeSchema.Edge.sourceID, parentMap.get(copyEdge.get(EdgeSchema.Edge.sourceID)));
			if (discardChildVertices.contains(copyEdge.get(EdgeSchema.Edge.targetID)))
				copyEdge.put(EdgeSchema.Edge.targetID, parentMap.get(copyEdge.get(EdgeSchema.Edge.targetID)));
			if (copyEdge.get(EdgeSchema.Edge.sourceID).equals(copyEdge.get(EdgeSchema.Edge.targetID)))
				continue;
			if (uniqueEdgeSet.contains(copyEdge.get(EdgeSchema.Edge.sourceID) + "." + copyEdge.get(EdgeSchema.Edge.targetID)))
				continue;
			resultEdges.add(copyEdge);
			uniqueEdgeSet.add(copyEdge.get(EdgeSchema.Edge.sourceID) + "." + copyEdge.get(EdgeSchema.Edge.targetID));
		}
		return resultEdges;
	}

	/**
	 * Maps each vertex that has a parentID to its top-most ancestor by following parent links. For
	 * example, with c having parent b and b having parent a, both c and b map to a.
	 */
	private static Map<String, String> makeParentMap(List<Map<String, Object>> graphVertices) {
		Map<String, String> directParentMap = new HashMap<>();
		for (Map<String, Object> vertex : graphVertices) {
			if (vertex.containsKey(PipeSchema.Pipe.parentID)) {
				directParentMap.put((String) vertex.get(ProcessSchema.Process.id), (String) vertex.get(PipeSchema.Pipe.parentID));
			}
		}
		// map each vertex to its top-most ancestor
		Map<String, String> parentMap = new HashMap<>();
		for (String key : directParentMap.keySet()) {
			String val = key;
			// Each step overwrites the entry, so the last non-null parent on the walk, the
			// top-most one, is what remains.
			while ((val = directParentMap.get(val)) != null) {
				parentMap.put(key, val);
			}
		}
		return parentMap;
	}

	/**
	 * Fetches the flow source by id, routed by the same id. getDocument treats a null source as a
	 * missing flow.
	 */
	private Map<String, Object> getDocument(String id) {
		return getClient().prepareGet(indexAlias(), "flow", id).setRouting(id).execute().actionGet()
				.getSource();
	}

	/**
	 * Returns a lazy Guava view of the vertices whose graphType is in vertexTypes; the predicate
	 * runs again on every iteration.
	 */
	private static Collection<Map<String, Object>> filterVerticesTypes(final Set<GraphType> vertexTypes,
			List<Map<String, Object>> vertices) {
		return Collections2.filter(vertices, new Predicate<Map<String, Object>>() {
			public boolean apply(Map<String, Object> input) {
				String name = (String) input.get(VertexSchema.Vertex.graphType);
				GraphType inputType = GraphType.valueOf(name);
				return vertexTypes.contains(inputType);
			}
		});
	}

	/**
	 * Lazy view of the vertices whose id is in retainIds, keeping list order.
	 */
	private static Collection<Map<String, Object>> filterVerticesById(final Set<String> retainIds, List<Map<String, Object>> vertices) {
		return Collections2.filter(vertices, new Predicate<Map<String, Object>>() {
			public boolean apply(Map<String, Object> input) {
				String id = (String) input.get(ProcessSchema.Process.id);
				return retainIds.contains(id);
			}
		});
	}

	/**
	 * The checks run in order. Edges touching a discarded child are always rejected. Edges of the
	 * retain type that touch a user tap, with neither end filtered out, are always accepted. After
	 * that, the logical flag must match when a filter is set, and finally the edge type must be in
	 * edgeTypes.
	 */
	private static Collection<Map<String, Object>> filterEdges(final Set<GraphType> edgeTypes, List<Map<String, Object>> edges,
			final Boolean logicalFilter, final GraphType retainUserTapEdgeType, final Map<String, String> userTapVertices,
			final Set<String> discardChildVertices, final Set<String> filteredOutTapIDs) {
		return Collections2.filter(edges, new Predicate<Map<String, Object>>() {
			public boolean apply(Map<String, Object> input) {
				String name = (String) input.get(VertexSchema.Vertex.graphType);
				GraphType inputType = GraphType.valueOf(name);
				String sourceId = (String) input.get(EdgeSchema.Edge.sourceID);
				String targetId = (String) input.get(EdgeSchema.Edge.targetID);
				if (discardChildVertices.contains(sourceId) || discardChildVertices.contains(targetId))
					return false;
				// This acceptance comes before the logical and type checks, so such an edge is
				// kept even when its type is not in edgeTypes.
				if ((userTapVertices.containsKey(sourceId) || userTapVertices.containsKey(targetId))
						&& inputType.equals(retainUserTapEdgeType) && !(filteredOutTapIDs.contains(sourceId))
						&& !(filteredOutTapIDs.contains(targetId)))
					return true;
				if (logicalFilter != null) {
					// An edge without a logicalEdge flag counts as not logical.
					Boolean logicalEdge = input.get(EdgeSchema.Edge.logicalEdge) != null ? (Boolean) input.get(EdgeSchema.Edge.logicalEdge) : Boolean.FALSE;
					if (!logicalEdge.equals(logicalFilter)) {
						return false;
					}
				}
				return edgeTypes.contains(inputType);
			}
		});
	}

	@SuppressWarnings("unchecked")
	protected static Map<String, Object> getAndFlattenMap(Map<String, Object> result, String name) {
		return !result.containsKey(name) ? Collections.<String, Object> emptyMap() : ((result.get(name) instanceof List) ? ((List<Map<String, Object>>) result
				.get(name)).get(0) : (Map<String, Object>) result.get(name));
	}

	@SuppressWarnings("unchecked")
	protected static List<Map<String, Object>> getList(Map<String, Object> result, String name) {
		return (result == null || !result.containsKey(name)) ? Collections.<Map<String, Object>> emptyList() : (List<Map<String, Object>>) result
				.get(name);
	}

}
