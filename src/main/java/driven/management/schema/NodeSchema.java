package driven.management.schema;

import driven.management.schema.annotation.Storable;

/** Stored field names of a node document; a synthetic node has no graph of its own. */
public class NodeSchema extends ChildSchema
{
  public static final NodeSchema Node = new NodeSchema();

  @Storable(storeType = Boolean.class)
  public String isSynthetic;

  protected NodeSchema()
  {
  }
}
