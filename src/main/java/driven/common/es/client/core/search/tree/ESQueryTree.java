/*
 * Holds what one Elasticsearch search needs: an optional team set, a root search node, related
 * search nodes and the aggregations, indexed by name. The constructor checks each aggregation as
 * it stores it, so every key in the name map is non-empty and unique. getRelationQueue merges the
 * root and the relations into one priority queue, ordered by a comparator the caller supplies.
 */
package driven.common.es.client.core.search.tree;

import driven.common.util.StringUtil;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

import org.elasticsearch.index.query.FilterBuilder;

/**
 * An ESQueryTree is composed of ESSearchTreeNodes and ESAggregationTreeNodes. It holds what is needed to run
 * an ElasticSearch search with aggregations.
 */
public class ESQueryTree {
    public static final FilterBuilder[] EMPTY = new FilterBuilder[0];

    private final ESTeams teams;
    private final ESSearchTreeNode root;
    private final List<ESSearchTreeNode> relations;
    /**
     * Filled only in the constructor and keyed by getAggregationName(), so it needs no outside
     * synchronization after construction.
     */
    private final Map<String, ESAggregationTreeNode> aggregations = new HashMap<>();

    public ESQueryTree(ESTeams teams, ESSearchTreeNode root, List<ESSearchTreeNode> relations, List<ESAggregationTreeNode> aggregations) {
        this.teams = teams;
        this.root = root;
        this.relations = relations;

        for (ESAggregationTreeNode aggregation : aggregations) {
            // Names that StringUtil.isEmpty reports as empty are rejected before the duplicate
            // check, with an IllegalStateException.
            if (StringUtil.isEmpty(aggregation.getAggregationName())) {
                throw new IllegalStateException("aggregation name may not be null");
            }
            // The first repeated name throws. For example, with two aggregations named "byType",
            // the second one fails here and the tree is never built.
            if (this.aggregations.containsKey(aggregation.getAggregationName())) {
                throw new IllegalStateException("may not have duplicate aggregations with the same name: " + aggregation.getAggregationName());
            }
            this.aggregations.put(aggregation.getAggregationName(), aggregation);
        }
    }

    public boolean hasTeams() {
        return (teams != null && !teams.isEmpty());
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

    public boolean hasAggregations() {
        return (aggregations != null && !aggregations.isEmpty());
    }

    public Collection<ESAggregationTreeNode> getAggregations() {
        // A view backed by a HashMap, so iteration order is not the order in which the
        // aggregations were passed in.
        return aggregations.values();
    }

    public Set<String> getAggregationNames() {
        return aggregations.keySet();
    }

    /**
     * Returns a queue holding the root node and all relation nodes, ordered by the given comparator.
     *
     * @param comparator Orders the search nodes in the queue.
     */
    public Queue<ESSearchTreeNode> getRelationQueue(Comparator<ESSearchTreeNode> comparator) {
        // The capacity of relations.size() + 1 covers the root plus every relation. The comparator
        // fixes only which node polls first; iterating the queue does not follow comparator order.
        Queue<ESSearchTreeNode> result = new PriorityQueue<>(relations.size() + 1, comparator);
        result.add(root);
        result.addAll(relations);
        return result;
    }
}
