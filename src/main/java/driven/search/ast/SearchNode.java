package driven.search.ast;

import driven.search.visitor.SearchNodeVisitor;
import driven.search.visitor.VisitorContext;

import java.util.Objects;

/**
 * A search over one process level (the type, e.g. "app") and the query its results must match.
 */
public class SearchNode extends Node {

  String type;
  QueryNode queryNode;

  public SearchNode() {
  }

  public SearchNode(String type) {
    setType(type);
  }

  public SearchNode(String type, QueryNode queryNode) {
    setType(type);
    this.queryNode = queryNode;
  }

  public String getType() {
    return type;
  }

  /**
   * The parser passes the matched level with its trailing spacing, so the type is trimmed.
   * Returns true so the parser can call it as an action.
   */
  public boolean setType(String type) {
    this.type = type == null ? null : type.trim();
    return true;
  }

  public QueryNode getQueryNode() {
    return queryNode;
  }

  public boolean setQueryNode(QueryNode queryNode) {
    this.queryNode = queryNode;
    return true;
  }

  public boolean isRoot() {
    return false;
  }

  public <V extends SearchNodeVisitor> V visit(V visitor, VisitorContext context) {
    visitor.searchNode(this, context);
    return visitor;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SearchNode that = (SearchNode) o;
    return Objects.equals(type, that.type) && Objects.equals(queryNode, that.queryNode);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, queryNode);
  }

  @Override
  public String toString() {
    return "SearchNode{type='" + type + "', queryNode=" + queryNode + '}';
  }
}
