/*
 * Supplies a fixed order value of -1 to the NodeComparator base.
 */
package driven.common.es.client.core.search;

public class ChildParentNodeComparator extends NodeComparator {
  @Override
  protected int order() {
    return -1;
  }
}
