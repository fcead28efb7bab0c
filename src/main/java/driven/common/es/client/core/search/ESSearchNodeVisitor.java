/*
 * Turns a root search node and its search filters into ESSearchTreeNodes, translating the query of
 * each node with a fresh ESQueryNodeVisitor. The root becomes the root tree node and each filter
 * node is appended to relations. If teams are given and no node has the app type, an extra
 * app-typed relation built from the teams is appended. rootSearchNode drives the whole walk and is
 * the entry point.
 */
package driven.common.es.client.core.search;

import driven.common.es.client.core.search.tree.ESSearchTreeNode;
import driven.common.es.client.core.search.tree.ESTeams;
import driven.management.meta.ProcessType;
import driven.search.ast.RootSearchNode;
import driven.search.ast.SearchNode;
import driven.search.visitor.SearchNodeVisitor;
import driven.search.visitor.VisitorContext;

import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.QueryBuilder;

public class ESSearchNodeVisitor extends SearchNodeVisitor {

    private ESTeams teams;
    private ESSearchTreeNode root;
    private List<ESSearchTreeNode> relations = new ArrayList<>();
    /**
     * Set once the root or any filter node has the app type; it decides whether the extra app
     * relation is added.
     */
    private boolean hasApp = false;

    public ESSearchNodeVisitor() {
    }

    public ESSearchNodeVisitor(ESTeams teams) {
        this.teams = teams;
    }

    public void searchNode(SearchNode node, VisitorContext context) {
        ESQueryNodeVisitor filterVisitor = new ESQueryNodeVisitor();
        node.getQueryNode().visit(filterVisitor, context);
        FilterBuilder filterBuilder = filterVisitor.getFilterBuilder();
        QueryBuilder queryBuilder = filterVisitor.getQueryBuilder();
        ESSearchTreeNode treeNode = new ESSearchTreeNode(teams, node, filterBuilder, queryBuilder);
        setHasApp(treeNode.getType());
        relations.add(treeNode);
    }

    public void rootSearchNode(RootSearchNode node, VisitorContext context) {
        ESQueryNodeVisitor rootNodeVisitor = new ESQueryNodeVisitor();
        // A root without a query node keeps both builders null.
        if (node.getQueryNode() != null) {
            node.getQueryNode().visit(rootNodeVisitor, context);
        }
        root = new ESSearchTreeNode(teams, node, rootNodeVisitor.getFilterBuilder(), rootNodeVisitor.getQueryBuilder(), true);
        setHasApp(root.getType());
        // Filter nodes are handled by calling searchNode directly, so each one is added to
        // relations in list order.
        for (SearchNode searchNode : node.getSearchFilters()) {
            searchNode(searchNode, context);
        }
        // For example, with teams given and only process-typed nodes, an app relation is added so
        // that the chain includes an app step.
        if (!hasApp && teams != null && !teams.isEmpty()) {
            relations.add(new ESSearchTreeNode(teams, "app"));
        }
    }

    protected void setHasApp(ProcessType type) {
        if (type == ProcessType.app)
            hasApp = true;
    }

    public ESSearchTreeNode getRoot() {
        return root;
    }

    public List<ESSearchTreeNode> getRelations() {
        return relations;
    }



}
