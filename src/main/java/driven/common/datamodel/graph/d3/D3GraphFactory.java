/*
 * Turns an element graph model into the nodes-and-links map that D3 force layouts read, and writes
 * it as JSON through a shared serializer. createJSON keeps the vertex maps as nodes. It rewrites
 * each edge so that its source and target are positions in the node list rather than vertex ids.
 */
package driven.common.datamodel.graph.d3;

import driven.common.datamodel.graph.GraphFormatFactory;
import driven.management.json.JsonSerialization;
import driven.management.meta.GraphType;
import driven.management.protocol.ProtocolConfigProvider;
import driven.management.schema.EdgeSchema;
import driven.management.schema.ElementGraphSchema;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class D3GraphFactory extends GraphFormatFactory
{
  /**
   * Created once for the class and shared by every instance that calls writeGraph.
   */
  static final JsonSerialization serializer = new JsonSerialization(new ProtocolConfigProvider(), true);

  @Override
  public void writeGraph(Map<String, Object> result, GraphType renderType, PrintStream outputStream) {
    serializer.write(createJSON(result), outputStream);
  }

  public Map<String, Object> createJSON(Map<String, Object> rootModel) {
    List<Map<String, Object>> vertices = getList(rootModel, ElementGraphSchema.ElementGraph.vertices);
    List<Map<String, Object>> edges = getList(rootModel, ElementGraphSchema.ElementGraph.edges);
    Map<String, Integer> vertexCache = new HashMap<String, Integer>();
    Map<String, Object> json = new HashMap<String, Object>();
    List<Map<String, Object>> jsonNodes = new ArrayList<Map<String, Object>>();
    List<Map<String, Object>> jsonLinks = new ArrayList<Map<String, Object>>();
    json.put("nodes", jsonNodes);
    json.put("links", jsonLinks);

    // The cache maps a vertex id to its index in nodes; if two vertices share an id, the later one
    // wins. Vertex maps are added as they are, not copied.
    for(Map<String, Object> vertex : vertices)
    {
      jsonNodes.add(vertex);
      vertexCache.put((String) vertex.get("id"), jsonNodes.size() - 1);
    }

    // Edges are copied into new maps, so the model's edge maps are not changed. An edge whose
    // sourceID or targetID is not a known vertex id gets a null source or target. Example:
    // vertices a and b at indexes 0 and 1 plus an edge a to b give source 0 and target 1.
    for(Map<String, Object> edge : edges)
    {
      HashMap<String, Object> link = new HashMap<String, Object>();
      jsonLinks.add(link);
      link.putAll(edge);
      link.put("source", vertexCache.get(edge.get(EdgeSchema.Edge.sourceID)));
      link.put("target", vertexCache.get(edge.get(EdgeSchema.Edge.targetID)));
      // Every link gets the same weight of 1.
      link.put("value", 1);
    }
    return json;
  }
}
