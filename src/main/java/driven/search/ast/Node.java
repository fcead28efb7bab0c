/*
 * Empty base class for syntax tree nodes; QueryNode extends it.
 */
package driven.search.ast;

public class Node {
}
