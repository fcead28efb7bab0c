package driven.management.scope;

import driven.management.schema.SliceSchema;

import java.util.Map;

/** A slice document or result entry. */
public class SliceMeta extends ScopeStatsMeta
{
  public SliceMeta(Map<String, Object> objMap)
  {
    super(SliceSchema.Slice, objMap);
  }
}
