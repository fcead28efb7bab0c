package driven.common.es.client.core.search;

/**
 * Uses order 1, which places parent types before their child types.
 */
public class ParentChildNodeComparator extends NodeComparator {

    @Override
    protected int order() {
        return 1;
    }

}
