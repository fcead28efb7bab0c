package driven.management.scope;

import driven.management.schema.AppSchema;

import java.util.Map;

/** An app document or result entry. */
public class AppMeta extends ScopeMeta
{
  public AppMeta(Map<String, Object> objMap)
  {
    super(AppSchema.App, objMap);
  }
}
