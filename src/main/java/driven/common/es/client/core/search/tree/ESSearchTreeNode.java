/*
 * Turns one search node into an Elasticsearch filtered query. getQuery starts with a _type term
 * filter and then appends team access filters (app type only), collection-set term filters,
 * relation-ID filters and the node's own filter. A lone filter is used as is; several become must
 * clauses of one bool filter, which wraps queryBuilder. getQueryString and getSubQueryString
 * render the node back to query text with StringSearchNodeVisitor. When there is no search node,
 * they build a team-only app query instead. Equality and hashing use type, filter, query and the
 * result flag, but not access or searchNode.
 */
package driven.common.es.client.core.search.tree;

import com.google.common.collect.HashMultimap;

import driven.common.es.client.core.search.ESSearchSession;
import driven.common.util.CollectUtil;
import driven.common.util.StringUtil;
import driven.management.entity.Team;
import driven.management.meta.ProcessType;
import driven.management.schema.ChildSchema;
import driven.management.schema.ProcessSchema;
import driven.search.ast.RootSearchNode;
import driven.search.ast.SearchNode;
import driven.search.visitor.VisitorContext;
import driven.search.visitor.string.StringSearchNodeVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * An ESSearchTreeNode is used to build an ElasticSearch search. Nodes are collected to build an ESQueryTree.
 */
public class ESSearchTreeNode {
    /**
     * When null, there is no explicit team restriction, and addAccessFilters then decides from
     * filterByVisibleTeams.
     */
    ESTeams access;
    SearchNode searchNode;
    /**
     * Must name a ProcessType constant: getType uses valueOf, which throws
     * IllegalArgumentException for any other string. addRelationIDFilters calls it.
     */
    String type;
    FilterBuilder filterBuilder;
    QueryBuilder queryBuilder;
    private final boolean isResultNode;

    public ESSearchTreeNode(ESTeams access, SearchNode searchNode, FilterBuilder filterBuilder, QueryBuilder queryBuilder) {
        this(access, searchNode, filterBuilder, queryBuilder, false);
    }

    public ESSearchTreeNode(ESTeams access, SearchNode searchNode, FilterBuilder filterBuilder, QueryBuilder queryBuilder, boolean isResultNode) {
        // The type is taken from searchNode, so this constructor needs a non-null searchNode.
        this(searchNode.getType(), filterBuilder, queryBuilder, isResultNode);
        this.access = access;
        this.searchNode = searchNode;
    }

    /**
     * Builds a node with no search node, filter or query. Its query string is the team-only form,
     * which reads access, so access must be non-null for getQueryString.
     */
    public ESSearchTreeNode(ESTeams access, String type) {
        this.access = access;
        this.type = type;
        this.isResultNode = false;
    }

    public ESSearchTreeNode(String type, FilterBuilder filterBuilder, QueryBuilder queryBuilder) {
        this(type, filterBuilder, queryBuilder, false);
    }

    public ESSearchTreeNode(String type, FilterBuilder filterBuilder, QueryBuilder queryBuilder, boolean isResultNode) {
        this.type = type;
        this.filterBuilder = filterBuilder;
        this.queryBuilder = queryBuilder;
        this.isResultNode = isResultNode;
    }

    public SearchNode getSearchNode() {
        return searchNode;
    }

    public String getQueryString() {
        if (searchNode == null) {
            // Each team name is formatted by StringUtil.QuotedToString and joined with single
            // spaces. Because the names come from a HashSet, their order is not fixed.
            return String.format("app:() teams:( %s )",StringUtil.join(access.getTeamNames()," ",new StringUtil.QuotedToString()));
        }
        // The visitor collects text as it walks the node tree, and buildString returns the
        // collected text.
        return ((StringSearchNodeVisitor)searchNode.visit(new StringSearchNodeVisitor(), new VisitorContext("*"))).buildString();
    }

    public String getSubQueryString() {
        // Root nodes render only their sub-part through visitSub. Every other node, including a
        // null one, falls back to the full query string.
        if (searchNode != null && searchNode.isRoot()) {
            return ((StringSearchNodeVisitor) ((RootSearchNode) searchNode).visitSub(new StringSearchNodeVisitor(), new VisitorContext("*")))
                    .buildString();
        }
        return getQueryString();
    }

    public ProcessType getType() {
        return ProcessType.valueOf(type);
    }

    public boolean isResultNode() {
        return isResultNode;
    }

    public QueryBuilder getQuery(ESSearchSession session, Map<String, String> collectionFilters, HashMultimap<ProcessType, String> relationIDs, boolean filterByVisibleTeams) {
        List<FilterBuilder> filters = new ArrayList<>();
        // Always added first, so the list is never empty. The single-filter branch below applies
        // only when nothing else was added.
        filters.add(FilterBuilders.termFilter("_type",type));

        addAccessFilters(session, filters, filterByVisibleTeams);
        addCollectionSetFilters(filters, collectionFilters);
        addRelationIDFilters(filters, relationIDs);

        if (this.filterBuilder != null) {
            filters.add(this.filterBuilder);
        }

        final FilterBuilder filterBuilder;

        // Example: a non-app node with no collection filters, no relation IDs and no own filter
        // yields just the _type term filter, unwrapped.
        if (filters.size() == 1) {
            filterBuilder = filters.get(0);
        } else {
            BoolFilterBuilder boolFilter = FilterBuilders.boolFilter();
            for (FilterBuilder filter : filters) {
                boolFilter.must(filter);
            }
            filterBuilder = boolFilter;
        }

        return QueryBuilders.filteredQuery(queryBuilder, filterBuilder);
    }

    private void addAccessFilters(ESSearchSession session, List<FilterBuilder> filters, boolean filterByVisibleTeams) {
        // Team access is enforced only on app-type nodes. Every other type leaves the list
        // unchanged.
        if (!type.equals(ProcessType.app.name())) {
            return;
        }
        // Skip the filter if no teams were specified and visible teams are not required
        if (access == null && !filterByVisibleTeams) {
            return;
        }
        Set<String> teamNames;
        // An explicit team list wins over the visible teams, even when filterByVisibleTeams is
        // true.
        if (access == null) {
            teamNames = getTeamsVisibleToUser(session);
        } else {
            // Search only specified search team names, even if some are visible
            teamNames = access.getTeamNames();
        }

        Collection<String> teamIDs = session.getIDsForTeams(teamNames);

        final FilterBuilder termFilter;
        // With one ID, a term filter is built; otherwise a terms filter. For example, {"t1"} gives
        // term entityId:t1, and {"t1","t2"} gives terms entityId:[t1,t2].
        if (teamIDs.size() == 1) {
            termFilter = FilterBuilders.termFilter("entityId", CollectUtil.first(teamIDs));
        } else {
            termFilter = FilterBuilders.termsFilter("entityId", teamIDs);
        }

        // Matches only app documents that have a Binding child whose entityId is one of the
        // resolved team IDs.
        filters.add(FilterBuilders.hasChildFilter("Binding", termFilter));

    }

    /**
     * Returns the union of the discoverable team names and the user's team names, with duplicates
     * merged by the set. A null user-team map is skipped, but the discoverable map is dereferenced
     * without a check.
     */
    private Set<String> getTeamsVisibleToUser(ESSearchSession session) {
        Set<String> teamNames = new HashSet<>();

        for (String teamName : session.getDiscoverableTeams().keySet()) {
            teamNames.add(teamName);
        }

        Map<String, Team> userTeams = session.getTeamsForUser();
        if (userTeams!= null) {
            for (String teamName : userTeams.keySet()) {
                teamNames.add(teamName);
            }
        }

        return teamNames;
    }

    private void addRelationIDFilters(List<FilterBuilder> filters, HashMultimap<ProcessType, String> idMap) {
        if (idMap == null || idMap.isEmpty()) {
            return;
        }
        Set<ProcessType> processTypes = idMap.keySet();

        for (ProcessType processType : processTypes) {
            Set<String> ids = idMap.get(processType);

                // If the ID type equals this node's type, documents are matched by their own ids.
                // Otherwise the node's nested parents entries must have that parent type and one
                // of the IDs. Each process type adds its own must clause, so the conditions for
                // all types must hold together.
                if (getType() == processType) {
                    filters.add(FilterBuilders.idsFilter(type).ids(ids.toArray(new String[ids.size()])));
                } else {
                    filters.add(FilterBuilders.nestedFilter(
                            ChildSchema.ProcessChild.parents,
                            FilterBuilders.andFilter(
                                    FilterBuilders.termFilter(ChildSchema.ProcessChild.parentsType.typeFull, processType.name()),
                                    FilterBuilders.termsFilter(ChildSchema.ProcessChild.parentsType.idFull, ids)
                            )
                    ));
                }
        }
    }

    protected void addCollectionSetFilters(List<FilterBuilder> filters, Map<String, String> collectionFilters) {
        if (collectionFilters == null || collectionFilters.isEmpty()) {
            return;
        }

        for (Map.Entry<String, String> entry : collectionFilters.entrySet()) {
            // For example, the entry ("env", "prod") becomes a term filter on collectionSet +
            // ".env" with the value "prod". All entries must match.
            String key = ProcessSchema.Process.collectionSet + "." + entry.getKey();
            String value = entry.getValue();

            filters.add(FilterBuilders.termFilter(key, value));
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ESTreeNode{");
        sb.append("type='").append(type).append('\'');
        sb.append(", filterBuilder=").append(filterBuilder);
        sb.append(", queryBuilder=").append(queryBuilder);
        sb.append(", isResultNode=").append(isResultNode);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        ESSearchTreeNode that = (ESSearchTreeNode) object;
        return isResultNode == that.isResultNode &&
                Objects.equals(type, that.type) &&
                Objects.equals(filterBuilder, that.filterBuilder) &&
                Objects.equals(queryBuilder, that.queryBuilder);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, filterBuilder, queryBuilder, isResultNode);
    }
}
