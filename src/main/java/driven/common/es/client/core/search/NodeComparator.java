package driven.common.es.client.core.search;

import driven.common.es.client.core.search.tree.ESSearchTreeNode;

import java.util.Comparator;

/**
 * Orders relation nodes so that the result node comes last and parent or child nodes come in the
 * direction chosen by order().
 */
public abstract class NodeComparator implements Comparator<ESSearchTreeNode> {

    /**
     * Sign applied to the ordering of the parent / child relation.
     * @return 1 or -1
     */
    protected abstract int order();

    /**
     * Result nodes always sort last and nodes of the same ProcessType compare equal.
     * Otherwise the result depends only on whether the type of rhs is a child of the type of lhs
     * (-1, else 1), multiplied by {@link #order()}.
     *
     * @param lhs relation 1
     * @param rhs relation 2
     * @return -1, 0, 1
     */
    @Override
    public int compare(ESSearchTreeNode lhs, ESSearchTreeNode rhs) {
        if (lhs.isResultNode())
            return 1;
        if (rhs.isResultNode())
            return -1;
        if (lhs.getType() == rhs.getType())
            return 0;
        // For example, when rhs is a child type of lhs and order() is 1 the result is -1, so the
        // parent comes first.
        return order() * (lhs.getType().isChild(rhs.getType()) ? -1 : 1);
    }

}
