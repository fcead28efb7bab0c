package driven.search.visitor.interval;

import driven.search.ast.BooleanOpNode;
import driven.search.ast.match.FieldNode;
import driven.search.visitor.QueryNodeVisitor;
import driven.search.visitor.VisitorContext;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.Interval;

/**
 * Walks a query tree and gathers one interval for each field node whose match yields one, in
 * left-to-right order. Each field node gets a fresh IntervalMatchVisitor, so no result carries
 * over between fields. The list grows across the whole walk and is exposed live through
 * getIntervals.
 */
public class IntervalQueryNodeVisitor extends QueryNodeVisitor {

    List<Interval> intervals = new ArrayList<>();

    public List<Interval> getIntervals() {
        return intervals;
    }

    @Override
    public void booleanOpNode(BooleanOpNode node, VisitorContext context) {
        node.getLhs().visit(this, context);
        node.getRhs().visit(this, context);
    }

    @Override
    public void fieldNode(FieldNode node, VisitorContext context) {
        IntervalMatchVisitor visitor = new IntervalMatchVisitor();
        node.getMatch().visit(visitor, context);
        // A field whose match gives no date interval adds nothing, so the list never holds null.
        if (visitor.getInterval() != null) {
            intervals.add(visitor.getInterval());
        }
    }

}
