/*
 * Marker interface that adds nothing to ObjectValue's single method.
 */
package driven.search.ast;

public interface NumberValue extends ObjectValue {
}
