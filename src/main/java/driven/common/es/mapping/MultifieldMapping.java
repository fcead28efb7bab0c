package driven.common.es.mapping;

/** A field indexed more than one way: the main field plus its sub-fields, as name.subName. */
public class MultifieldMapping extends HierarchicalFieldMapping {

    @Override
    public Hierarchy getHierarchy() {
        return Hierarchy.MULTIFIELD;
    }
}
