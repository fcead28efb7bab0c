package driven.management.scope;

import driven.management.schema.BaseSchema;

import java.util.Map;

/** A level whose documents carry slice counts and counters: steps, nodes and slices. */
public abstract class ScopeStatsMeta extends ScopeMeta
{
  protected ScopeStatsMeta(BaseSchema schema, Map<String, Object> objMap)
  {
    super(schema, objMap);
  }
}
