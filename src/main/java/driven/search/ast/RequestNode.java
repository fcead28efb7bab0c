/*
 * Holds one search request as an AST node: the root search tree, team access matches,
 * aggregations, paging, time zone and locale, default term and field operators, projected fields
 * and an ordered sort map. Setters and adders fill it, and visit hands the whole node to a
 * RequestNodeVisitor with a VisitorContext carrying its operators, time zone and locale.
 */
package driven.search.ast;

import driven.common.util.Pair;
import driven.search.ast.access.TeamsNode;
import driven.search.ast.aggregation.AggregationNode;
import driven.search.ast.match.Match;
import driven.search.visitor.RequestNodeVisitor;
import driven.search.visitor.VisitorContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

/**
 * encapsulates a search request: access, search criteria,
 * pagination params, projections, sorting.
 */
public class RequestNode extends Node {

  /**
   * Initial page size; limit starts at this value and from starts at 0.
   */
  public static final int DEFAULT_LIMIT = 100;
  public static final TimeZone DEFAULT_TIME_ZONE = TimeZone.getTimeZone("UTC");
  public static final Locale DEFAULT_LOCALE = Locale.US;

  RootSearchNode rootSearchNode;

  TeamsNode teams = new TeamsNode();

  List<AggregationNode> aggregations = new ArrayList<>();

  // pagination info
  int limit = DEFAULT_LIMIT;
  int from = 0;

  // info used to interpret subsequent searches
  TimeZone timeZone = null;
  /**
   * timeZone and locale both start null and reach visitor contexts unchanged when never set.
   */
  Locale locale = null;

  // default boolean operators passed on to visitors
  BooleanOp termOp = null;
  /**
   * termOp and fieldOp start null, and visit copies them into the context.
   */
  BooleanOp fieldOp = null;

  // fields to project in the results
  List<String> fields = new ArrayList<>();

  /**
   * A LinkedHashMap keeps sort fields in the order they were first added.
   */
  Map<String, OrderOp> sort = new LinkedHashMap<>();


  public RootSearchNode getRootSearchNode() {
    return rootSearchNode;
  }

  /**
   * Like the other boolean setters and adders here, it always returns true.
   */
  public boolean setRootSearchNode(RootSearchNode rootSearchNode) {
    this.rootSearchNode = rootSearchNode;

    return true;
  }

  /**
   * Wraps the varargs in a fixed-size list and delegates to the collection overload.
   */
  public boolean addTeams(Match... teams) {
    return addTeams(Arrays.asList(teams));
  }

  public boolean addTeams(Collection<Match> teams) {
    this.teams.addTeams(teams);
    return true;
  }

  public TeamsNode getTeams() {
    return teams;
  }

  public boolean addAggregations(List<AggregationNode> aggregations) {
    this.aggregations.addAll(aggregations);
    return true;
  }

  public List<AggregationNode> getAggregations() {
    return aggregations;
  }

  public int getLimit() {
    return limit;
  }

  public boolean setLimit(int limit) {
    this.limit = limit;
    return true;
  }

  public int getFrom() {
    return from;
  }

  public boolean setFrom(int from) {
    this.from = from;
    return true;
  }

  public TimeZone getTimeZone() {
    return timeZone;
  }

  public boolean setTimeZone(TimeZone timeZone) {
    this.timeZone = timeZone;
    return true;
  }

  public Locale getLocale() {
    return locale;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  public List<String> getFields() {
    return fields;
  }

  /**
   * Adds each entry through addField, so null and empty names are skipped; a null list throws
   * NullPointerException.
   */
  public boolean addFields(List<String> fields) {
    for (String field : fields) {
      addField(field);
    }
    return true;
  }

  public void addField(String field) {
    if (field == null || field.isEmpty()) {
      return;
    }
    this.fields.add(field);
  }

  /**
   * Stores the given list itself, so later addField calls append to the caller's list.
   */
  public boolean setFields(List<String> fields) {
    this.fields = fields;
    return true;
  }

  public boolean addSorts(List<Pair<String, OrderOp>> sortList) {
    for (Pair<String, OrderOp> pair : sortList) {
      addSort(pair.getLhs(), pair.getRhs());
    }
    return true;
  }

  /**
   * A null op becomes NONE. Re-adding a field replaces its op but keeps its first position: adding
   * a ASC, then b DESC, then a DESC yields {a=DESC, b=DESC}.
   */
  public void addSort(String field, OrderOp op) {
    if (field == null || field.isEmpty()) {
      return;
    }
    if(op == null){
      op = OrderOp.NONE;
    }
    this.sort.put(field, op);
  }

  public Map<String, OrderOp> getSort() {
    return sort;
  }

  /**
   * Replaces the map with the caller's own, so ordering then depends on that map's type.
   */
  public boolean setSort(Map<String, OrderOp> sort) {
    this.sort = sort;
    return true;
  }

  public <V extends RequestNodeVisitor> V visit(V visitor) {
    // Starts a fresh context from this node's own operators, time zone and locale.
    return visit(visitor, new VisitorContext(termOp, fieldOp, timeZone, locale));
  }

  public <V extends RequestNodeVisitor> V visit(V visitor, VisitorContext context) {
    // Settings go onto a new VisitorContext built from the given one, not onto the caller's
    // object. All four setters are called even when the value is null.
    context = new VisitorContext(context);
    context.setTermOp(termOp);
    context.setFieldOp(fieldOp);
    context.setTimeZone(timeZone);
    context.setLocale(locale);
    visitor.requestNode(this, context);
    return visitor;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    RequestNode that = (RequestNode) o;
    // Covers all eleven fields, matching hashCode.
    return limit == that.limit &&
            from == that.from &&
            Objects.equals(rootSearchNode, that.rootSearchNode) &&
            Objects.equals(teams, that.teams) &&
            Objects.equals(aggregations, that.aggregations) &&
            Objects.equals(timeZone, that.timeZone) &&
            Objects.equals(locale, that.locale) &&
            termOp == that.termOp &&
            fieldOp == that.fieldOp &&
            Objects.equals(fields, that.fields) &&
            Objects.equals(sort, that.sort);
  }

  @Override
  public int hashCode() {
    return Objects.hash(rootSearchNode, teams, aggregations, limit, from, timeZone, locale, termOp, fieldOp, fields, sort);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("RequestNode{");
    sb.append("rootSearchNode=").append(rootSearchNode);
    // teams is printed under the label access.
    sb.append(", access=").append(teams);
    sb.append(", aggregations=").append(aggregations);
    sb.append(", limit=").append(limit);
    sb.append(", from=").append(from);
    sb.append(", timeZone=").append(timeZone);
    sb.append(", locale=").append(locale);
    sb.append(", termOp=").append(termOp);
    sb.append(", fieldOp=").append(fieldOp);
    sb.append(", fields=").append(fields);
    sb.append(", sort=").append(sort);
    sb.append('}');
    return sb.toString();
  }
}
