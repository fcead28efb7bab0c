/*
 * Marks the top of a search tree: a SearchNode that reports isRoot and carries extra non-root
 * filter nodes beside its query. Visitors reach it through the rootSearchNode callback, or through
 * the plain searchNode callback via visitSub when it should be handled like any other search node.
 */
package driven.search.ast;

import driven.search.visitor.SearchNodeVisitor;
import driven.search.visitor.VisitorContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * root of a search tree, which may carry its own list of search filters
 */
public class RootSearchNode extends SearchNode {

  // additional non-root filters that accompany the root query
  List<SearchNode> searchFilters = new ArrayList<>(5);

  public RootSearchNode() {
    super();
  }

  public RootSearchNode(String type) {
    super(type);
  }

  public RootSearchNode(String type, QueryNode queryNode) {
    super(type, queryNode);
  }

  /**
   * Copies the given filters with addAll; a null list throws NullPointerException.
   */
  public RootSearchNode(String type, QueryNode queryNode, List<SearchNode> searchFilters) {
    super(type, queryNode);
    this.searchFilters.addAll(searchFilters);
  }

  @Override
  public boolean isRoot() {
    return true;
  }

  /**
   * Routes each filter through addSearchFilter, so a root in the list throws only after the
   * filters before it were already added.
   */
  public boolean addSearchFilters(List<SearchNode> filters){
    for(SearchNode filter : filters){
      addSearchFilter(filter);
    }
    return true;
  }


  /**
   * Rejects any node whose isRoot is true, so one root cannot filter another. Returns this so
   * calls can be chained.
   */
  public RootSearchNode addSearchFilter(SearchNode searchNode){
    if(searchNode.isRoot()){
      throw new IllegalArgumentException("cannot filter with a root search node");
    }
    this.searchFilters.add(searchNode);
    return this;
  }

  public List<SearchNode> getSearchFilters() {
    return searchFilters;
  }

  /**
   * Replaces the list with the caller's own, which later addSearchFilter calls then modify.
   */
  public void setSearchFilters(List<SearchNode> searchFilters) {
    this.searchFilters = searchFilters;
  }

  @Override
  public <V extends SearchNodeVisitor> V visit(V visitor, VisitorContext context) {
    visitor.rootSearchNode(this, context);
    return visitor;
  }

  public <V extends SearchNodeVisitor> V visitSub(V visitor, VisitorContext context) {
    visitor.searchNode(this, context);
    return visitor;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // Parent state is compared by super.equals first, and then the filter lists must be equal
    // element by element in order.
    if (!super.equals(o)) return false;
    RootSearchNode that = (RootSearchNode) o;
    return Objects.equals(searchFilters, that.searchFilters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), searchFilters);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("RootSearchNode{");
    sb.append("type='").append(type).append('\'');
    sb.append(", queryNode=").append(queryNode);
    sb.append(", searchFilters=").append(searchFilters);
    sb.append('}');
    return sb.toString();
  }


}
