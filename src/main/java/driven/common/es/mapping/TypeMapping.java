/*
 * Describes one mapping type as a type name, an optional parent type, and lists of plain,
 * multi-field, nested-field and template mappings. TypeMappingUtils reads these lists to work out
 * which parts are absent from an Elasticsearch mapping. Equality and hashing use only the type
 * name.
 */
package driven.common.es.mapping;

import java.util.ArrayList;
import java.util.List;

public class TypeMapping {

    public String type;
    public String parentType;
    /**
     * With the no-argument constructor all four lists start empty; the other constructor replaces
     * the three field lists with the caller's lists, which may be null.
     */
    public List<FieldMapping> fields = new ArrayList<FieldMapping>();
    public List<MultifieldMapping> multiFields = new ArrayList<MultifieldMapping>();
    public List<NestedfieldMapping> nestedFields = new ArrayList<NestedfieldMapping>();
    public List<TemplateMapping> templates = new ArrayList<TemplateMapping>();

    protected TypeMapping() {
    }

    /**
     * Templates are not a parameter, so they stay a fresh empty list that callers fill through
     * getTemplateMappings().
     */
    protected TypeMapping(String type, String parentType, List<FieldMapping> fieldMappings, List<MultifieldMapping> multiFields, List<NestedfieldMapping> nestedFields) {
        this.type = type;
        this.parentType = parentType;
        this.fields = fieldMappings;
        this.multiFields = multiFields;
        this.nestedFields = nestedFields;
    }

    public final String getType() {
        return type;
    }

    public final String getParentType() {
        return parentType;
    }

    public void setParentType(String parentType) {
        this.parentType = parentType;
    }

    public List<FieldMapping> getFieldMappings() {
        return fields;
    }

    /**
     * Returns the live list, not a copy; getDeltaTypeMapping adds templates to it directly.
     */
    public List<TemplateMapping> getTemplateMappings() {
        return templates;
    }

    public List<MultifieldMapping> getMultifieldMappings() {
        return multiFields;
    }

    public List<NestedfieldMapping> getNestedFieldMappings() {
        return nestedFields;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || !(object instanceof TypeMapping)) {
            return false;
        }
        TypeMapping that = (TypeMapping) object;
        // Two mappings with the same type but different fields are equal, and type must be
        // non-null here and in hashCode.
        return type.equals(that.type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        return "TypeMapping{" +
                "fields=" + fields +
                ", type='" + type + '\'' +
                ", parentType='" + parentType + '\'' +
                '}';
    }
}
