package driven.common.datamodel.render.metadata;

/** Category of a field in the metadata listing. */
public enum Category {
    Common, Counters, Tags
}
