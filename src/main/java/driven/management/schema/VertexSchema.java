package driven.management.schema;

import driven.management.schema.annotation.Storable;

/**
 * Stored field names of a graph vertex (and of an edge's graphType); graphType holds a GraphType
 * name and stepID the ids of the steps the vertex belongs to.
 */
public class VertexSchema extends BaseSchema
{
  public static final VertexSchema Vertex = new VertexSchema();

  @Storable
  public String graphType;
  @Storable(listOf = String.class)
  public String stepID;

  protected VertexSchema()
  {
  }
}
