package driven.management.scope;

import driven.management.schema.FlowSchema;

import java.util.Map;

/** A flow document or result entry. */
public class FlowMeta extends ScopeMeta
{
  public FlowMeta(Map<String, Object> objMap)
  {
    super(FlowSchema.Flow, objMap);
  }
}
