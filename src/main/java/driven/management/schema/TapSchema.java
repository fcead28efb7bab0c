package driven.management.schema;

import driven.management.schema.annotation.Storable;

import java.util.Map;

/**
 * Stored field names of a tap, as a graph vertex and as a document of its own (parentID is then
 * the flow id); role holds a TapRole name.
 */
public class TapSchema extends VertexSchema
{
  public static final TapSchema Tap = new TapSchema();

  @Storable
  public String name, uri, parentID, protocol, schemeType, tapType, kind, role;
  @Storable(storeType = Map.class)
  public String scheme;
  @Storable(storeType = Long.class)
  public String size;
  @Storable(storeType = Boolean.class)
  public String isTemp;
  @Storable(listOf = String.class)
  public String tags;

  protected TapSchema()
  {
  }
}
