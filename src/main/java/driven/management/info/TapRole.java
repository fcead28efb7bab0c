package driven.management.info;

/**
 * The part a tap plays in a flow: read from, written to, trapping failed tuples, or passing data
 * between steps.
 */
public enum TapRole
{
  source, sink, trap, intermediate
}
