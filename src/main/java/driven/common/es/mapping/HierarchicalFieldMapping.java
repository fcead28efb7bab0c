/*
 * Extends a flat field with sub-fields. toXContent writes the field's own attributes, then its
 * sub-fields nested inside, each through its own toXContent.
 */
package driven.common.es.mapping;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.common.xcontent.XContentBuilder;

/**
 * A field with sub-fields (YAML key fields): a multi-field keeps them under "fields", a nested
 * field under "properties".
 */
public abstract class HierarchicalFieldMapping extends FlatFieldMapping {

    public enum Hierarchy {
        MULTIFIELD, NESTED
    }

    public List<FlatFieldMapping> fields = new ArrayList<FlatFieldMapping>();

    public List<FlatFieldMapping> getFieldMappings() {
        return fields;
    }

    public abstract Hierarchy getHierarchy();

    @Override
    public void toXContent(XContentBuilder builder) throws IOException {
        builder.startObject(name);
        attributesToXContent(builder);
        // MULTIFIELD puts sub-fields under "fields"; the other hierarchy, NESTED, puts them under
        // "properties".
        builder.startObject(getHierarchy() == Hierarchy.MULTIFIELD ? "fields" : "properties");
        for (FlatFieldMapping field : fields) {
            field.toXContent(builder);
        }
        builder.endObject();
        builder.endObject();
    }
}
