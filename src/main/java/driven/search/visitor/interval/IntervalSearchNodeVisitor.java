package driven.search.visitor.interval;

import driven.search.ast.RootSearchNode;
import driven.search.ast.SearchNode;
import driven.search.visitor.SearchNodeVisitor;
import driven.search.visitor.VisitorContext;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.Interval;

/**
 * Gathers intervals from the queries of a root search node and of each of its search filters,
 * using a fresh IntervalQueryNodeVisitor per query. Filter results go into an identity map keyed
 * by the filter node, and the root's results go into rootIntervals. A node with no query, or whose
 * query yields no intervals, gets no entry.
 */
public class IntervalSearchNodeVisitor extends SearchNodeVisitor {

    /**
     * Remains an immutable empty list unless the root query yields at least one interval.
     */
    List<Interval> rootIntervals = Collections.emptyList();

    /**
     * IdentityHashMap keys by reference, so two equal but distinct filter nodes keep separate
     * entries.
     */
    Map<SearchNode, List<Interval>> filterIntervals = new IdentityHashMap<>();

    public List<Interval> getRootIntervals() {
        return rootIntervals;
    }

    public Map<SearchNode, List<Interval>> getFilterIntervals() {
        return filterIntervals;
    }

    @Override
    public void searchNode(SearchNode node, VisitorContext context) {
        if (node.getQueryNode() == null) {
            return;
        }

        IntervalQueryNodeVisitor visitor = new IntervalQueryNodeVisitor();
        node.getQueryNode().visit(visitor, context);
        if (!visitor.getIntervals().isEmpty()) {
            filterIntervals.put(node, visitor.getIntervals());
        }
    }

    @Override
    public void rootSearchNode(RootSearchNode node, VisitorContext context) {
        // Filters are visited before the root's own query, so a missing root query does not stop
        // them from being collected.
        for (SearchNode searchNode : node.getSearchFilters()) {
            searchNode(searchNode, context);
        }

        if (node.getQueryNode() == null) {
            return;
        }

        IntervalQueryNodeVisitor visitor = new IntervalQueryNodeVisitor();

        node.getQueryNode().visit(visitor, context);
        if (!visitor.getIntervals().isEmpty()) {
            rootIntervals = visitor.getIntervals();
        }
    }

}
