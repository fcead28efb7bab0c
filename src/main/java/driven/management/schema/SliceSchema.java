package driven.management.schema;

import driven.management.schema.annotation.Storable;
import driven.search.SearchCase;
import driven.search.SearchType;
import driven.search.Searchable;

import java.util.Map;

/** Stored field names of a slice document; kind holds a SliceKind name. */
public class SliceSchema extends ChildSchema
{
  public static final SliceSchema Slice = new SliceSchema();

  /** One entry of the "attempts" list. */
  public static class Attempt extends BaseSchema
  {
    @Storable
    public String attemptID;

    public Attempt(String scope_name)
    {
      super(scope_name);
    }
  }

  @Searchable(parseType = SearchType.Term, sensitivity = SearchCase.Sensitive_Up)
  @Storable
  public String kind;
  @Storable
  public String failedMethodLocation;
  @Storable(listOf = Map.class)
  public String attempts;
  public Attempt attemptsType = new Attempt(attempts);

  protected SliceSchema()
  {
  }
}
