/*
 * Translates a boolean query tree into an Elasticsearch filter and query pair. Boolean nodes visit
 * each side with a fresh visitor and join the two children's filter and query builders with
 * ESUtil.and or ESUtil.or. Field nodes hand their match to an ESMatchVisitor bound to the field
 * and take its builders. The caller reads the result through the two getters after the visit, and
 * each instance holds the builders of the last node it visited.
 */
package driven.common.es.client.core.search;

import driven.search.ast.BooleanOp;
import driven.search.ast.BooleanOpNode;
import driven.search.ast.match.Field;
import driven.search.ast.match.FieldNode;
import driven.search.parser.ParserLogger;
import driven.search.visitor.QueryNodeVisitor;
import driven.search.visitor.VisitorContext;

import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.QueryBuilder;

public class ESQueryNodeVisitor extends QueryNodeVisitor implements ESVisitor {

    /**
     * Both builders stay null until a node has been visited.
     */
    private FilterBuilder filterBuilder;
    private QueryBuilder queryBuilder;

    @Override
    public FilterBuilder getFilterBuilder() {
        return filterBuilder;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    public void booleanOpNode(BooleanOpNode node, VisitorContext context) {
        if (ParserLogger.LOG.isTraceEnabled())
            ParserLogger.LOG.trace("node: {}", new Object[]{node});
        // Each side gets its own visitor, so the right side cannot overwrite the left side's
        // builders; the cast needs visit to return the visitor that was passed in.
        ESQueryNodeVisitor lhsVisitor = (ESQueryNodeVisitor) node.getLhs().visit(new ESQueryNodeVisitor(), context);
        ESQueryNodeVisitor rhsVisitor = (ESQueryNodeVisitor) node.getRhs().visit(new ESQueryNodeVisitor(), context);
        // The context's field operator decides what an unspecified operator means; DEFAULT is
        // still grouped with AND below in case it comes back unresolved.
        BooleanOp op = context.getFieldOp().resolveDefault(node.getOp());
        switch (op) {
            case DEFAULT:
            case AND:
                filterBuilder = ESUtil.and(lhsVisitor.getFilterBuilder(), rhsVisitor.getFilterBuilder());
                queryBuilder = ESUtil.and(lhsVisitor.getQueryBuilder(), rhsVisitor.getQueryBuilder());
                break;
            case OR:
                filterBuilder = ESUtil.or(lhsVisitor.getFilterBuilder(), rhsVisitor.getFilterBuilder());
                queryBuilder = ESUtil.or(lhsVisitor.getQueryBuilder(), rhsVisitor.getQueryBuilder());
                break;
            // Any other operator leaves both builders as they were, which is null on a fresh
            // visitor.
            default:
                break;
        }
    }

    public void fieldNode(FieldNode node, VisitorContext context) {
        if (ParserLogger.LOG.isTraceEnabled())
            ParserLogger.LOG.trace("node: {}", new Object[]{node});
        Field field = node.getField();
        // The match visitor is bound to the node's field so that the match it builds targets that
        // field.
        ESMatchVisitor matchVisitor = new ESMatchVisitor(field);
        node.getMatch().visit(matchVisitor, context);
        filterBuilder = matchVisitor.getFilterBuilder();
        queryBuilder = matchVisitor.getQueryBuilder();
    }


}
