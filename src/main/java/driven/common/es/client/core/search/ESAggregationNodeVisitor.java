/*
 * Translates aggregation nodes of a parsed search request into Elasticsearch aggregation builders.
 * For each visited node, a fresh ESParamNodeVisitor collects the parameters into a name-to-value
 * map. The node's function name then picks a terms, metric or histogram builder, and the node and
 * builder are appended as a pair to the list read through getAggregations. The list grows in visit
 * order and is never cleared, so one instance accumulates every node it visits.
 */
package driven.common.es.client.core.search;

import driven.common.es.client.core.search.tree.ESAggregationTreeNode;
import driven.search.AggregationFunction;
import driven.search.ast.aggregation.AggregationNode;
import driven.search.ast.aggregation.ParamNode;
import driven.search.visitor.AggregationNodeVisitor;
import driven.search.visitor.VisitorContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;

public class ESAggregationNodeVisitor extends AggregationNodeVisitor {

  /**
   * Used as the aggregation name when a node has none, so two unnamed aggregations both get this
   * name.
   */
  public static final String DEFAULT_NAME = "result";
  /**
   * Package-visible and returned directly by the getter, so callers share this same list.
   */
  List<ESAggregationTreeNode> aggregations = new ArrayList<>();

  public List<ESAggregationTreeNode> getAggregations() {
    return aggregations;
  }

  @SuppressWarnings("unchecked")
  public void aggregationNode(AggregationNode aggregationNode, VisitorContext context) {
    String name = DEFAULT_NAME;

    if (aggregationNode.getName() != null) {
      name = aggregationNode.getName();
    }

    AggregationFunction aggregation = aggregationNode.getAggregation();

    AbstractAggregationBuilder aggregationBuilder = null;

    Map<String, String> params = createParams(aggregationNode, context);

    // Only these seven function names are accepted; any other falls to the default and throws.
    switch (aggregation.getName()) {
      case "terms":
        // A missing field parameter puts a null field on the builder.
        aggregationBuilder = AggregationBuilders.terms(name).field(params.get("field"));
        break;
      case "sum":
        aggregationBuilder = AggregationBuilders.sum(name).field(params.get("field"));
        break;
      case "avg":
        aggregationBuilder = AggregationBuilders.avg(name).field(params.get("field"));
        break;
      case "min":
        aggregationBuilder = AggregationBuilders.min(name).field(params.get("field"));
        break;
      case "max":
        aggregationBuilder = AggregationBuilders.max(name).field(params.get("field"));
        break;
      case "stats":
        aggregationBuilder = AggregationBuilders.stats(name).field(params.get("field"));
        break;
      case "histogram":
        // The interval parameter is parsed as a long, e.g. "60" gives an interval of 60; a missing
        // or non-numeric value makes Long.valueOf throw NumberFormatException.
        aggregationBuilder = AggregationBuilders.histogram(name).field(params.get("field")).interval(Long.valueOf(params.get("interval")));
        break;
      default:
        throw new IllegalStateException("unknown aggregation: " + aggregation);
    }
    aggregations.add(new ESAggregationTreeNode(aggregationNode, aggregationBuilder));
  }


  public Map<String, String> createParams(AggregationNode aggregationNode, VisitorContext context) {
    // A linked map keeps parameter order; a repeated parameter name keeps its first position but
    // takes the last value.
    Map<String, String> result = new LinkedHashMap<>();
    for (ParamNode paramNode : aggregationNode.getParams()) {
      // A new visitor per parameter, so the name and value of one parameter never carry into the
      // next.
      ESParamNodeVisitor visitor = (ESParamNodeVisitor) paramNode.visit(new ESParamNodeVisitor(), context);
      result.put(visitor.getName(), visitor.getValue());
    }
    return result;
  }

}
