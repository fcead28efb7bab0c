package driven.management.graph;

import driven.management.meta.GraphType;
import driven.management.schema.EdgeSchema;
import driven.management.schema.VertexSchema;

import java.util.HashMap;
import java.util.Map;

/** Builds graph edges as stored maps. */
public class Edge
{
  /** A tap edge from sourceID to targetID whose target plays the given tap role, e.g. "trap". */
  public static Map<String, Object> createEdge(String sourceID, String targetID, String role)
  {
    Map<String, Object> edge = new HashMap<>();
    edge.put(EdgeSchema.Edge.sourceID, sourceID);
    edge.put(EdgeSchema.Edge.targetID, targetID);
    edge.put(EdgeSchema.Edge.role, role);
    edge.put(VertexSchema.Vertex.graphType, GraphType.tap.name());
    return edge;
  }
}
