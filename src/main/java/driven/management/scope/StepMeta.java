package driven.management.scope;

import driven.management.schema.StepSchema;

import java.util.Map;

/** A step document or result entry. */
public class StepMeta extends ScopeStatsMeta
{
  public StepMeta(Map<String, Object> objMap)
  {
    super(StepSchema.Step, objMap);
  }
}
