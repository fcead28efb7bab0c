package driven.management.schema;

import driven.management.schema.annotation.Storable;

/** Stored field names of the source location a flow element was created at. */
public class ElementTraceSchema extends BaseSchema
{
  public static final ElementTraceSchema ElementTrace = new ElementTraceSchema();

  @Storable
  public String className, methodName, source;

  protected ElementTraceSchema()
  {
  }
}
