/*
 * Compares a reference TypeMapping with a mapping map read from Elasticsearch, using its
 * "properties" and "dynamic_templates" keys. It returns a new TypeMapping holding only the
 * templates and fields the map lacks. Fields that already exist are not returned; instead their
 * settings are compared and each mismatch is logged as a warning. Calls run getDeltaTypeMapping,
 * then checkHierarchicalFieldMappingValues for multi and nested fields, then
 * checkFieldMappingValues, then checkValue for each setting. The only shared state is the logger.
 */
package driven.common.es.mapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TypeMappingUtils {

    static final Logger LOG = LoggerFactory.getLogger(TypeMappingUtils.class);

    /**
     * A null reference gives null, and a null or empty map gives back the reference instance
     * itself. Otherwise the result is a new mapping whose lists hold the reference's own member
     * objects.
     */
    public static TypeMapping getDeltaTypeMapping(TypeMapping refMapping, Map<String, Object> esMapping) {
        if (refMapping == null) return null;
        if (esMapping == null || esMapping.isEmpty()) return refMapping;
        TypeMapping result = new TypeMapping(refMapping.getType(), refMapping.getParentType(), new ArrayList<FieldMapping>(), new ArrayList<MultifieldMapping>(), new ArrayList<NestedfieldMapping>());
        // dynamic template mappings
        List<Map<String,Object>> dynTemplates = esMapping.get("dynamic_templates") != null ? (List<Map<String, Object>>)esMapping.get("dynamic_templates"): new ArrayList<Map<String,Object>>();
        // A template counts as present when any entry of the dynamic_templates list has its name
        // as a key. For example, template "strings" against [{"strings":{...}}] is found and left
        // out of the result.
        for (TemplateMapping templateMapping: refMapping.getTemplateMappings()) {
            boolean found = false;
            for (Map<String,Object> dyn_template: dynTemplates) {
                if (dyn_template.containsKey(templateMapping.getName())) {
                    found = true;
                    break;
                }
            }
            if (!found) result.getTemplateMappings().add(templateMapping);
        }
        // With no "properties" key every reference field counts as missing and goes into the
        // result.
        final Map<String, Object> esProperties = esMapping.get("properties") != null ? (Map<String, Object>)esMapping.get("properties"): new HashMap<String, Object>();
        for(FieldMapping fieldMapping :refMapping.getFieldMappings()) {
            if (!esProperties.containsKey(fieldMapping.getFieldName())) {
                result.getFieldMappings().add(fieldMapping);
            } else {
                // A field found in the map is dropped from the delta even when its settings
                // differ; the cast assumes its value is itself a map.
                checkFieldMappingValues(fieldMapping, (Map<String, Object>)esProperties.get(fieldMapping.getFieldName()), refMapping.getType(), null);
            }
        }
        for(MultifieldMapping multiFieldMapping :refMapping.getMultifieldMappings()) {
            if (!esProperties.containsKey(multiFieldMapping.getFieldName())) {
                result.getMultifieldMappings().add(multiFieldMapping);
            } else {
                // Multi and nested fields are checked at their own level and then for each
                // sub-field.
                checkHierarchicalFieldMappingValues(multiFieldMapping, (Map<String, Object>) esProperties.get(multiFieldMapping.getFieldName()), refMapping.getType());
            }
        }
        for(NestedfieldMapping nestedFieldMapping :refMapping.getNestedFieldMappings()) {
            if (!esProperties.containsKey(nestedFieldMapping.getFieldName())) {
                result.getNestedFieldMappings().add(nestedFieldMapping);
            } else {
                checkHierarchicalFieldMappingValues(nestedFieldMapping, (Map<String, Object>)esProperties.get(nestedFieldMapping.getFieldName()), refMapping.getType());
            }
        }
        return result;
    }

    /**
     * True when tm is null or when every one of its four lists is null or empty.
     */
    public static boolean isEmptyMapping(TypeMapping tm) {
        return tm == null ||
                ((tm.getFieldMappings() == null || tm.getFieldMappings().isEmpty()) &&
                 (tm.getMultifieldMappings() == null || tm.getMultifieldMappings().isEmpty()) &&
                 (tm.getNestedFieldMappings() == null || tm.getNestedFieldMappings().isEmpty()) &&
                 (tm.getTemplateMappings() == null || tm.getTemplateMappings().isEmpty()));
    }

    public static void checkHierarchicalFieldMappingValues(HierarchicalFieldMapping field, Map<String, Object> values, String type) {
        checkFieldMappingValues(field, values, type, null);
        // Sub-fields of a multi-field sit under "fields", while nested sub-fields sit under
        // "properties".
        String embeddedFields = (field instanceof MultifieldMapping? "fields":"properties");
        Map<String, Map<String, Object>> esFields = (Map<String, Map<String, Object>>)values.get(embeddedFields);
        for(FlatFieldMapping embeddedField :field.getFieldMappings()) {
            // When the map has no sub-field section, each sub-field is checked against null, and
            // warnings name it as parent.child.
            checkFieldMappingValues(embeddedField, esFields != null? esFields.get(embeddedField.getFieldName()):null, type, field.getFieldName());
        }
    }

    /**
     * Checks six settings. The analyzer is compared by its name() string, and null reference
     * settings are never reported.
     */
    public static void checkFieldMappingValues(FlatFieldMapping field, Map<String, Object> values, String type, String parentField) {
        checkValue(field.getFieldType(), values,"type",  field.getFieldName(), parentField, type);
        checkValue(field.getAnalyzer() != null ? field.getAnalyzer().name() : null, values, "analyzer", field.getFieldName(), parentField, type);
        checkValue(field.getStorage(), values, "store", field.getFieldName(), parentField, type);
        checkValue(field.getIndex(), values, "index", field.getFieldName(), parentField, type);
        checkValue(field.getCopyTo(), values, "copy_to", field.getFieldName(), parentField, type);
        checkValue(field.getDocValues(), values, "doc_values", field.getFieldName(), parentField, type);
    }

    public static void checkValue(Object value, Map<String, Object> values,String propertyName, String fieldName, String parentFieldName, String typeName) {
        // Returns early when the map exists but has no value for this property, so settings that
        // Elasticsearch leaves unset never warn. When values itself is null, esValue is null and
        // any non-null reference value warns.
        if (values != null && values.get(propertyName) == null) return;
        Object esValue = values != null? values.get(propertyName) : null;
        // Uses Java equals, so a reference type "text" against {"type":"keyword"} logs "type
        // defined as text but keyword in ES".
        if (value != null && !value.equals(esValue)) {
            String fullFieldName = parentFieldName == null? fieldName: (parentFieldName + "." + fieldName);
            LOG.warn("Type {}, property {}: {} defined as {} but {} in ES", typeName, fullFieldName, propertyName, value, esValue);
        }
    }
}
