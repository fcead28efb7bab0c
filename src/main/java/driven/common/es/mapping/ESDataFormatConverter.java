/*
 * Builds Elasticsearch put-mapping JSON from a TypeMapping. resolveTypeDefaults fills in missing
 * types and analyzers on the fields first. Then one of three builders writes a body for the type:
 * its flat fields, its multi-fields or nested fields, or its dynamic templates. The field writers
 * send only attributes that are set, so the defaults reach the output only if resolveTypeDefaults
 * has run. The flat and hierarchical builders open a root object and an object named after the
 * type. The shared properties helper then closes both of them along with properties.
 */
package driven.common.es.mapping;

import driven.management.meta.ProcessType;
import driven.management.rest.PutItem;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

/** Turns the YAML type mappings into the put-mapping bodies Elasticsearch takes. */
public class ESDataFormatConverter {

    /**
     * The type given to any field that has none, and the only type that can get the keyword_trunc
     * analyzer by default.
     */
    public static final String DEFAULT_FIELD_TYPE = "string";

    /** An untyped field is a string, kept whole (keyword_trunc) unless given an analyzer or index. */
    public static void resolveTypeDefaults(TypeMapping typeMapping) {
        for (FlatFieldMapping field : typeMapping.getFieldMappings())
            resolveFieldDefaults(field);
        for (MultifieldMapping field : typeMapping.getMultifieldMappings()) {
            resolveFieldDefaults(field);
            for (FlatFieldMapping subField : field.getFieldMappings())
                resolveFieldDefaults(subField);
        }
        // A nested field's own type defaults to nested rather than string, and it gets no analyzer
        // default; only its sub-fields go through resolveFieldDefaults.
        for (NestedfieldMapping field : typeMapping.getNestedFieldMappings()) {
            if (field.type == null)
                field.type = "nested";
            for (FlatFieldMapping subField : field.getFieldMappings())
                resolveFieldDefaults(subField);
        }
    }

    static void resolveFieldDefaults(FlatFieldMapping field) {
        if (field.type == null)
            field.type = DEFAULT_FIELD_TYPE;
        // For example, an untyped field becomes string and then gets keyword_trunc. A string with
        // index set keeps no analyzer, and a field of type long is left as it is.
        if (DEFAULT_FIELD_TYPE.equals(field.type) && field.analyzer == null && field.index == null)
            field.analyzer = FlatFieldMapping.Analyzer.keyword_trunc;
    }

    public static XContentBuilder toFlatFieldContentBuilder(TypeMapping typeMapping, DrivenMapper drivenMapper) throws IOException {
        // Leaves the root and type objects open; properties closes them.
        XContentBuilder builder = XContentFactory.jsonBuilder().startObject().startObject(typeMapping.getType());
        if (typeMapping.getParentType() != null)
            builder.startObject("_parent").field("type", typeMapping.getParentType()).endObject();
        // Boolean.TRUE.equals treats a null routing flag as not required.
        if (Boolean.TRUE.equals(drivenMapper.getDefaultRoutingRequired()))
            builder.startObject("_routing").field("required", true).endObject();
        // the app status watcher finds the apps written since its last run by their _timestamp
        if (ProcessType.app.name().equals(typeMapping.getType()))
            builder.startObject("_timestamp").field("enabled", true).endObject();
        // Only the plain top-level fields go here; multi-fields and nested fields are sent in a
        // separate body by toHierarchicalFieldContentBuilder.
        return properties(builder, typeMapping.getFieldMappings());
    }

    public static XContentBuilder toHierarchicalFieldContentBuilder(TypeMapping typeMapping, HierarchicalFieldMapping.Hierarchy hierarchy) throws IOException {
        XContentBuilder builder = XContentFactory.jsonBuilder().startObject().startObject(typeMapping.getType());
        // This body carries no _parent, _routing or _timestamp settings; the hierarchy picks which
        // of the two field lists is written.
        return properties(builder, hierarchy == HierarchicalFieldMapping.Hierarchy.MULTIFIELD
                ? typeMapping.getMultifieldMappings() : typeMapping.getNestedFieldMappings());
    }

    public static XContentBuilder toDynamicTemplateContentBuilder(TypeMapping typeMapping) throws IOException {
        XContentBuilder builder = XContentFactory.jsonBuilder().startObject().startObject(typeMapping.getType())
                .startArray("dynamic_templates");
        // Each template adds its own anonymous object as one element of the array.
        for (TemplateMapping template : typeMapping.getTemplateMappings())
            template.toXContent(builder);
        // Closes the array, then the type object, then the root.
        return builder.endArray().endObject().endObject();
    }

    /**
     * Needs a builder with the root and type objects open. It closes three levels, properties,
     * type and root, so nothing may be added after it returns.
     */
    private static XContentBuilder properties(XContentBuilder builder, List<? extends FlatFieldMapping> fields) throws IOException {
        builder.startObject("properties");
        for (FlatFieldMapping field : fields)
            field.toXContent(builder);
        return builder.endObject().endObject().endObject();
    }

    /**
     * The document type is the item's type, passed through unchanged.
     */
    public static String getESDocType(PutItem putItem) {
        return putItem.getType();
    }
}
