/*
 * Adds a searchable processID and a stored statusURL for steps; StepMeta reads through the shared
 * Step instance.
 */
package driven.management.schema;

import driven.management.schema.annotation.Storable;
import driven.search.Searchable;

/** Stored field names of a step document. */
public class StepSchema extends ChildSchema
{
  public static final StepSchema Step = new StepSchema();

  @Searchable
  @Storable
  public String processID;
  @Storable
  public String statusURL;

  protected StepSchema()
  {
  }
}
