package driven.management.schema;

import driven.management.schema.annotation.Storable;

import java.util.Map;

/** Stored field names of a pipe vertex; parentID names the enclosing assembly vertex. */
public class PipeSchema extends VertexSchema
{
  public static final PipeSchema Pipe = new PipeSchema();

  @Storable
  public String parentID, spliceType, operationType;
  @Storable(storeType = Map.class)
  public String operation, trace;

  protected PipeSchema()
  {
  }
}
