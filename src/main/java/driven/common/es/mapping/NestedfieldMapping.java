package driven.common.es.mapping;

/**
 * A list of objects indexed as nested documents, so nested queries and aggregations match each
 * object's fields together; given type object, a plain object field with its fields declared.
 */
public class NestedfieldMapping extends HierarchicalFieldMapping {

    @Override
    public Hierarchy getHierarchy() {
        return Hierarchy.NESTED;
    }
}
