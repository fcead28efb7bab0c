/*
 * Names the vertex and edge lists of an element graph, each stored as a list of maps; ElementGraph
 * is the shared instance.
 */
package driven.management.schema;

import driven.management.schema.annotation.Storable;

import java.util.Map;

/** Stored field names of an element graph. */
public class ElementGraphSchema extends BaseSchema
{
  public static final ElementGraphSchema ElementGraph = new ElementGraphSchema();

  @Storable(listOf = Map.class)
  public String vertices, edges;

  protected ElementGraphSchema()
  {
  }
}
