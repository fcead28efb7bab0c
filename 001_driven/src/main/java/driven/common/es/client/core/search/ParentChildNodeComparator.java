package driven.common.es.client.core.search;

/**
 * Uses order 1, which places child types before their parent types.
 */
public class ParentChildNodeComparator extends NodeComparator {

    @Override
    protected int order() {
        return 1;
    }

}
