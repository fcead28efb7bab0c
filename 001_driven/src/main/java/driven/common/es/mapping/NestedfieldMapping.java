package driven.common.es.mapping;

/**
 * A list of objects indexed as nested documents, so nested queries and aggregations match each
 * object's fields together.
 */
public class NestedfieldMapping extends HierarchicalFieldMapping {

    @Override
    public Hierarchy getHierarchy() {
        return Hierarchy.NESTED;
    }
}
