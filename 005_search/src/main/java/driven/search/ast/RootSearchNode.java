/*
 * Top-level search node that adds a list of filter search nodes to the type and query node held by
 * SearchNode. isRoot returns true here, and addSearchFilter rejects any node whose isRoot is true,
 * so a root cannot be added as a filter through that method. Visitors reach it through
 * rootSearchNode.
 */
package driven.search.ast;

import driven.search.visitor.SearchNodeVisitor;
import driven.search.visitor.VisitorContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RootSearchNode extends SearchNode {
    /**
     * Each instance starts with its own list. The three-argument constructor copies the given
     * filters into it without the root check.
     */
    List<SearchNode> searchFilters = new ArrayList<SearchNode>(5);

    public RootSearchNode() {
        super();
    }

    public RootSearchNode(String type) {
        super(type);
    }

    public RootSearchNode(String type, QueryNode queryNode) {
        super(type, queryNode);
    }

    public RootSearchNode(String type, QueryNode queryNode, List<SearchNode> searchFilters) {
        super(type, queryNode);
        this.searchFilters.addAll(searchFilters);
    }

    @Override
    public boolean isRoot() {
        return true;
    }

    public boolean addSearchFilters(List<SearchNode> filters) {
        for (SearchNode filter : filters) {
            addSearchFilter(filter);
        }

        return true;
    }

    public RootSearchNode addSearchFilter(SearchNode searchNode) {
        // A null node throws NullPointerException here.
        if (searchNode.isRoot()) {
            throw new IllegalArgumentException("cannot filter with a root search node");
        }

        this.searchFilters.add(searchNode);
        return this;
    }

    public List<SearchNode> getSearchFilters() {
        return searchFilters;
    }

    public void setSearchFilters(List<SearchNode> searchFilters) {
        // Replaces the list outright, also without the root check on its entries.
        this.searchFilters = searchFilters;
    }

    @Override
    public <V extends SearchNodeVisitor> V visit(V visitor, VisitorContext context) {
        visitor.rootSearchNode(this, context);
        return visitor;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        if (!super.equals(object)) return false;
        RootSearchNode that = (RootSearchNode) object;
        // Adds the filter lists, compared in order, on top of the base class's equality checks.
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
