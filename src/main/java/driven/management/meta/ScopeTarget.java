package driven.management.meta;

/**
 * What a scope query returns: the instances themselves, or facets over one of their fields. The
 * string form is the lower-case name, as used for request parameters.
 */
public enum ScopeTarget
{
  ID, TYPE, NAME, OWNER, TAGS, CAUSE, STATUS, DURATION, COUNTER;

  @Override
  public String toString()
  {
    return name().toLowerCase();
  }
}
