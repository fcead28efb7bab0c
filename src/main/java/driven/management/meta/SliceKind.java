package driven.management.meta;

/**
 * What part of a step a slice (or node) runs: MapReduce mappers and reducers, or Tez split and
 * partitioned inputs.
 */
public enum SliceKind
{
  MAPPER, REDUCER, SPLIT, PARTITIONED;

  public static boolean isTez(String kind)
  {
    return SPLIT.name().equals(kind) || PARTITIONED.name().equals(kind);
  }
}
