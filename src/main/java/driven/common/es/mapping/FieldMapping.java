package driven.common.es.mapping;

/** A top-level field of a type, an entry of TypeMapping.fields. */
public class FieldMapping extends FlatFieldMapping {
}
