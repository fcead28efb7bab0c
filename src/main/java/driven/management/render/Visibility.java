package driven.management.render;

/**
 * How much of a rendered property a viewer sees: the stored values of a property are keyed by
 * these names.
 */
public enum Visibility {
    PUBLIC,
    PROTECTED,
    PRIVATE
}
