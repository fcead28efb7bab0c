package driven.management.schema;

import driven.management.schema.annotation.Storable;

import java.util.Map;

/**
 * Stored field names of a graph edge; resultResolved holds the "names" and "types" of the fields
 * passed along the edge.
 */
public class EdgeSchema extends BaseSchema
{
  public static final EdgeSchema Edge = new EdgeSchema();

  @Storable
  public String sourceID, targetID, role, spliceInputType;
  @Storable(storeType = Integer.class)
  public String ordinal;
  @Storable(storeType = Boolean.class)
  public String logicalEdge;
  @Storable(storeType = Map.class)
  public String resultResolved;

  protected EdgeSchema()
  {
  }
}
