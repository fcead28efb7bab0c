/*
 * Walks a request node and gathers the parts of an ESQueryTree: the teams, the root search node,
 * the related search nodes and the aggregation nodes. The teams are resolved first because the
 * search node visitor needs them. requestNode must run before the getters, which return null until
 * then.
 */
package driven.common.es.client.core.search;

import driven.common.es.client.core.search.tree.ESAggregationTreeNode;
import driven.common.es.client.core.search.tree.ESSearchTreeNode;
import driven.common.es.client.core.search.tree.ESTeams;
import driven.search.ast.RequestNode;
import driven.search.ast.aggregation.AggregationNode;
import driven.search.visitor.RequestNodeVisitor;
import driven.search.visitor.TeamsNodeVisitor;
import driven.search.visitor.VisitorContext;

import java.util.List;

public class ESRequestNodeVisitor extends RequestNodeVisitor {

    ESTeams teams;
    ESSearchTreeNode root;
    List<ESSearchTreeNode> relations;
    List<ESAggregationTreeNode> aggregations;

    public void requestNode(RequestNode requestNode, VisitorContext context) {
        // With no teams in the request, teams stays null; ESSearchNodeVisitor then adds no extra
        // app relation.
        if (!requestNode.getTeams().isEmpty()) {
            TeamsNodeVisitor teamsNodeVisitor = requestNode.getTeams().visit(new TeamsNodeVisitor(), context);
            teams = new ESTeams(teamsNodeVisitor.getTeams());
        }
        ESSearchNodeVisitor rootVisitor = new ESSearchNodeVisitor(teams);
        requestNode.getRootSearchNode().visit(rootVisitor, context);
        // A single visitor serves every aggregation node, so its list collects all of them.
        ESAggregationNodeVisitor aggregationVisitor = new ESAggregationNodeVisitor();
        for (AggregationNode aggregationNode : requestNode.getAggregations()) {
            aggregationNode.visit(aggregationVisitor, context);
        }
        // The results are copied only after both walks have finished.
        this.root = rootVisitor.getRoot();
        this.relations = rootVisitor.getRelations();
        this.aggregations = aggregationVisitor.getAggregations();
    }

    public ESTeams getTeams() {
        return teams;
    }

    public ESSearchTreeNode getRoot() {
        return root;
    }

    public List<ESSearchTreeNode> getRelations() {
        return relations;
    }

    public List<ESAggregationTreeNode> getAggregations() {
        return aggregations;
    }
}
