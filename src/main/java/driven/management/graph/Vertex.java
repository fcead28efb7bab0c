package driven.management.graph;

import driven.common.util.MultivaluedHashMap;
import driven.management.info.TapRole;
import driven.management.meta.GraphType;
import driven.management.schema.EdgeSchema;
import driven.management.schema.ProcessSchema;
import driven.management.schema.TapSchema;
import driven.management.schema.VertexSchema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A graph vertex over its stored map; the enrichment methods write into that map. The display
 * fields are the names and types of the fields a vertex passes on.
 */
public class Vertex
{
  static final String DISPLAY_FIELDS = "displayFields";
  static final String SOURCE_FIELDS = "sourceFields";
  static final String SINK_FIELDS = "sinkFields";
  // tap descriptions a tap vertex takes from the flow's tap list
  static final String[] TAP_FIELDS = {TapSchema.Tap.name, TapSchema.Tap.uri, TapSchema.Tap.protocol, TapSchema.Tap.schemeType,
    TapSchema.Tap.scheme, TapSchema.Tap.tapType, TapSchema.Tap.kind, TapSchema.Tap.size, TapSchema.Tap.isTemp, TapSchema.Tap.role,
    TapSchema.Tap.tags};

  private final Map<String, Object> vertex;

  public Vertex(Map<String, Object> vertex)
  {
    this.vertex = vertex;
  }

  public static List<Vertex> fromMapList(List<Map<String, Object>> vertices)
  {
    List<Vertex> result = new ArrayList<>();
    for (Map<String, Object> vertex : vertices)
      result.add(new Vertex(vertex));
    return result;
  }

  public static String getId(Map<String, Object> vertex)
  {
    return (String) vertex.get(ProcessSchema.Process.id);
  }

  public static String getName(Map<String, Object> vertex)
  {
    return (String) vertex.get(ProcessSchema.Process.name);
  }

  public static void addGraphType(Map<String, Object> vertex, GraphType graphType)
  {
    vertex.put(VertexSchema.Vertex.graphType, graphType.name());
  }

  /** Adds the step ids the vertex does not list yet. */
  public static void addStepIds(Map<String, Object> vertex, Collection<String> stepIds)
  {
    List<String> ids = (List<String>) vertex.get(VertexSchema.Vertex.stepID);
    ids = ids == null ? new ArrayList<>() : new ArrayList<>(ids);
    for (String id : stepIds)
    {
      if (!ids.contains(id))
        ids.add(id);
    }
    vertex.put(VertexSchema.Vertex.stepID, ids);
  }

  public String getId()
  {
    return getId(vertex);
  }

  public List<String> getStepIds()
  {
    List<String> ids = (List<String>) vertex.get(VertexSchema.Vertex.stepID);
    return ids == null ? Collections.<String>emptyList() : ids;
  }

  public boolean isTap()
  {
    return GraphType.tap.name().equals(vertex.get(VertexSchema.Vertex.graphType));
  }

  /** A tap at the edge of the flow: a source or a sink. */
  public boolean isEdgeTap()
  {
    Object role = vertex.get(TapSchema.Tap.role);
    return isTap() && (TapRole.source.name().equals(role) || TapRole.sink.name().equals(role));
  }

  /** Copies the description of this tap from the flow's taps, keeping what the vertex holds. */
  public void addTapMeta(Map<String, TapMeta> tapMap)
  {
    TapMeta tap = tapMap.get(getId());
    if (tap == null)
      return;
    for (String field : TAP_FIELDS)
    {
      if (tap.objMap.get(field) != null && !vertex.containsKey(field))
        vertex.put(field, tap.objMap.get(field));
    }
  }

  /** A source shows the fields its scheme reads, a sink those its scheme writes. */
  public void addDisplayFieldsFromTap(Map<String, TapMeta> tapMap)
  {
    TapMeta tap = tapMap.get(getId());
    Map<String, Object> scheme = tap == null ? null : (Map<String, Object>) tap.objMap.get(TapSchema.Tap.scheme);
    if (scheme == null)
      return;
    Object fields = scheme.get(TapRole.source.name().equals(vertex.get(TapSchema.Tap.role)) ? SOURCE_FIELDS : SINK_FIELDS);
    if (fields != null)
      vertex.put(DISPLAY_FIELDS, fields);
  }

  /** Shows the fields resolved on the edge leaving this vertex; edges are keyed by source id. */
  public void addDisplayFieldsFromEdge(Map<String, Map<String, Object>> edgesBySourceID)
  {
    Map<String, Object> edge = edgesBySourceID.get(getId());
    if (edge != null && edge.get(EdgeSchema.Edge.resultResolved) != null)
      vertex.put(DISPLAY_FIELDS, edge.get(EdgeSchema.Edge.resultResolved));
  }

  /**
   * A vertex left without display fields takes those of the first vertex it leads to that has
   * them.
   */
  public void enrichDisplayFields(MultivaluedHashMap<String, String> forwardEdgeMap, Map<String, Map<String, Object>> vertexById)
  {
    if (vertex.get(DISPLAY_FIELDS) != null || !forwardEdgeMap.containsKey(getId()))
      return;
    for (String targetID : forwardEdgeMap.get(getId()))
    {
      Map<String, Object> target = vertexById.get(targetID);
      if (target != null && target.get(DISPLAY_FIELDS) != null)
      {
        vertex.put(DISPLAY_FIELDS, target.get(DISPLAY_FIELDS));
        return;
      }
    }
  }

  /**
   * Returns the trap named like this vertex, recording its id under "trap", or null when the
   * vertex has no trap.
   */
  public Map<String, Object> checkAndAddTrapInfo(Map<String, Object> trapNameMap)
  {
    String name = getName(vertex);
    Map<String, Object> trap = name == null ? null : (Map<String, Object>) trapNameMap.get(name);
    if (trap != null)
      vertex.put(TapRole.trap.name(), getId(trap));
    return trap;
  }
}
