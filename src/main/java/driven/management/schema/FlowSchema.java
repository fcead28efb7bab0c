package driven.management.schema;

import driven.management.schema.annotation.Storable;

import java.util.Map;

/** Stored field names of a flow document: its taps, its element graph and its child steps. */
public class FlowSchema extends ChildSchema
{
  public static final FlowSchema Flow = new FlowSchema();

  @Storable(listOf = Map.class)
  public String sources, sinks, traps, children;
  public ProcessRef childrenType = new ProcessRef(children);
  @Storable(storeType = Map.class)
  public String graph, flowDescriptor, platformInfo;
  @Storable
  public String platformMode, platformRunMode;

  protected FlowSchema()
  {
  }
}
