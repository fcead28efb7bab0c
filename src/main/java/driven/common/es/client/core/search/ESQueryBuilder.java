/*
 * Builds an ESQueryTree from a parsed request by walking it once with a new ESRequestNodeVisitor.
 * The visitor's teams, root search node, relation nodes and aggregations are packed into the tree.
 * Each walk runs under a fresh VisitorContext carrying the builder's default term and field
 * operators, time zone and locale.
 */
package driven.common.es.client.core.search;

import driven.common.es.client.core.search.tree.ESAggregationTreeNode;
import driven.common.es.client.core.search.tree.ESQueryTree;
import driven.common.es.client.core.search.tree.ESSearchTreeNode;
import driven.common.es.client.core.search.tree.ESTeams;
import driven.search.ast.BooleanOp;
import driven.search.ast.RequestNode;
import driven.search.builder.Builder;
import driven.search.visitor.VisitorContext;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ESQueryBuilder implements Builder<ESQueryTree> {
  /**
   * Fields start at these defaults; a null time zone or locale passed to a constructor keeps the
   * RequestNode defaults.
   */
  BooleanOp defaultTermOp = BooleanOp.DEFAULT;
  BooleanOp defaultFieldOp = BooleanOp.DEFAULT;
  TimeZone defaultTimeZone = RequestNode.DEFAULT_TIME_ZONE;
  Locale defaultLocale = RequestNode.DEFAULT_LOCALE;

  public ESQueryBuilder(BooleanOp defaultTermOp, BooleanOp defaultFieldOp, TimeZone defaultTimeZone, Locale defaultLocale) {
    this(defaultTimeZone, defaultLocale);

    // Operators are assigned as given, unlike the time zone and locale, so a null passed here
    // replaces DEFAULT.
    this.defaultTermOp = defaultTermOp;
    this.defaultFieldOp = defaultFieldOp;
  }

  public ESQueryBuilder(TimeZone defaultTimeZone, Locale defaultLocale) {
    if (defaultTimeZone != null) {
      this.defaultTimeZone = defaultTimeZone;
    }

    if (defaultLocale != null) {
      this.defaultLocale = defaultLocale;
    }
  }

  @Override
  public ESQueryTree build(RequestNode request) {

    // A new visitor per build, so the builder keeps no per-request state and can be reused.
    ESRequestNodeVisitor esRequestNodeVisitor = new ESRequestNodeVisitor();
    request.visit(esRequestNodeVisitor, getVisitorContext());

    ESTeams teams = esRequestNodeVisitor.getTeams();
    ESSearchTreeNode rootNode = esRequestNodeVisitor.getRoot();
    List<ESSearchTreeNode> relations = esRequestNodeVisitor.getRelations();
    List<ESAggregationTreeNode> aggregations = esRequestNodeVisitor.getAggregations();

    ESQueryTree queryTree = new ESQueryTree(teams, rootNode, relations, aggregations);
    return queryTree;
  }

  public VisitorContext getVisitorContext() {
    return new VisitorContext(defaultTermOp, defaultFieldOp, defaultTimeZone, defaultLocale);
  }

}
