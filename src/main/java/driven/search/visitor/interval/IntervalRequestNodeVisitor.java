package driven.search.visitor.interval;

import driven.search.ast.RequestNode;
import driven.search.ast.RootSearchNode;
import driven.search.ast.SearchNode;
import driven.search.visitor.RequestNodeVisitor;
import driven.search.visitor.VisitorContext;

import java.util.List;
import java.util.Map;

import org.joda.time.Interval;

/**
 * Computes a request's time intervals by running an IntervalSearchNodeVisitor over its root search
 * node and keeping that visitor's results. Both fields stay null until requestNode runs.
 * Afterwards the root intervals may be an empty list, and the filter map holds an entry only for
 * each search filter that produced at least one interval.
 */
public class IntervalRequestNodeVisitor extends RequestNodeVisitor {

    private List<Interval> rootIntervals;
    /**
     * Keyed by node identity, because the search visitor builds it as an IdentityHashMap.
     */
    private Map<SearchNode, List<Interval>> filterIntervals;

    public List<Interval> getRootIntervals() {
        return rootIntervals;
    }

    public Map<SearchNode, List<Interval>> getFilterIntervals() {
        return filterIntervals;
    }

    @Override
    public void requestNode(RequestNode requestNode, VisitorContext context) {
        RootSearchNode rootSearchNode = requestNode.getRootSearchNode();
        IntervalSearchNodeVisitor visitor = new IntervalSearchNodeVisitor();
        rootSearchNode.visit(visitor, context);
        rootIntervals = visitor.getRootIntervals();
        filterIntervals = visitor.getFilterIntervals();
    }

}
