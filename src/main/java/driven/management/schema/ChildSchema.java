package driven.management.schema;

import driven.management.schema.annotation.Storable;

import java.util.Map;

/**
 * A process level below the app. Its "parents" list holds one reference (type and id) per
 * ancestor, stored as a nested list.
 */
public class ChildSchema extends ProcessSchema
{
  public static final ChildSchema ProcessChild = new ChildSchema();

  /**
   * A reference to another process inside a list field; the Full names are scoped by that field.
   */
  public static class ProcessRef extends BaseSchema
  {
    @Storable
    public String id, type;
    public String idFull, typeFull;

    public ProcessRef(String scope_name)
    {
      super(scope_name);
    }
  }

  @Storable(listOf = Map.class)
  public String parents;
  public ProcessRef parentsType = new ProcessRef(parents);

  protected ChildSchema()
  {
  }
}
