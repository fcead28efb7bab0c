/*
 * Reads one aggregation parameter node into a name and a string value for
 * ESAggregationNodeVisitor's parameter map. Only plain value matches are accepted, and any other
 * match kind throws UnsupportedOperationException.
 */
package driven.common.es.client.core.search;

import driven.search.ast.aggregation.ParamNode;
import driven.search.ast.match.Match;
import driven.search.ast.match.ValueMatch;
import driven.search.visitor.ParamNodeVisitor;
import driven.search.visitor.VisitorContext;

public class ESParamNodeVisitor extends ParamNodeVisitor {
  private String name;
  private String value;

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public void paramNode(ParamNode paramNode, VisitorContext context) {
    name = paramNode.getParam().getName();

    Match match = paramNode.getMatch();
    if (!(match instanceof ValueMatch)) {
      throw new UnsupportedOperationException("unknown match: " + match);
    }

    // TODO: how to handle case sensitivity here?
    value = ((ValueMatch) match).getValue(context);
  }

}
