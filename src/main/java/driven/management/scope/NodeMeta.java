package driven.management.scope;

import driven.management.schema.NodeSchema;

import java.util.Map;

/** A node document or result entry. */
public class NodeMeta extends ScopeStatsMeta
{
  public NodeMeta(Map<String, Object> objMap)
  {
    super(NodeSchema.Node, objMap);
  }
}
