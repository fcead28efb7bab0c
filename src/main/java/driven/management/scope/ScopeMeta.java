package driven.management.scope;

import driven.management.meta.MetaBase;
import driven.management.schema.BaseSchema;
import driven.management.schema.ProcessSchema;

import java.util.Map;

/** A document or result entry of any process level, read through the fields all levels share. */
public class ScopeMeta extends MetaBase
{
  public ScopeMeta(Map<String, Object> objMap)
  {
    this(ProcessSchema.Process, objMap);
  }

  protected ScopeMeta(BaseSchema schema, Map<String, Object> objMap)
  {
    super(schema, objMap);
  }
}
