/*
 * Turns the match part of a search term on one Field into an Elasticsearch filter, and for boolean
 * combinations also a query. A caller visits a Match with a new instance and then reads
 * getFilterBuilder and getQueryBuilder. Each visit method overwrites the stored filter, so the
 * last visited match wins. The field name and case handling come from the Field, and most string
 * values pass through its SearchCase before going into term, prefix or regexp filters. Boolean and
 * nested matches recurse into fresh visitors and take over their results; nested ones use a Field
 * renamed to a dotted sub-field path.
 */
package driven.common.es.client.core.search;

import driven.search.SearchCase;
import driven.search.ast.Inclusion;
import driven.search.ast.LongValue;
import driven.search.ast.NumberValue;
import driven.search.ast.ObjectValue;
import driven.search.ast.match.AbsoluteDateTimeRangeMatch;
import driven.search.ast.match.AliasedTermMatch;
import driven.search.ast.match.BooleanOpMatch;
import driven.search.ast.match.BytesMatch;
import driven.search.ast.match.DurationMatch;
import driven.search.ast.match.Field;
import driven.search.ast.match.IDMatch;
import driven.search.ast.match.Match;
import driven.search.ast.match.NestedTermMatch;
import driven.search.ast.match.OffsetDateTimeMatch;
import driven.search.ast.match.OrdinalDateTimeMatch;
import driven.search.ast.match.RangeMatch;
import driven.search.ast.match.RegExMatch;
import driven.search.ast.match.StringLiteralMatch;
import driven.search.ast.match.UnaryOpMatch;
import driven.search.ast.match.ValueMatch;
import driven.search.visitor.MatchVisitor;
import driven.search.visitor.VisitorContext;

import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.RangeFilterBuilder;

public class ESMatchVisitor extends MatchVisitor {
  private final Field field;
  /**
   * Only booleanOpMatch and nestedTermMatch assign queryBuilder; every other match leaves it null.
   */
  private FilterBuilder filterBuilder;
  private QueryBuilder queryBuilder;
  private SearchCase searchCase;
  private boolean usePrefix = true;

  public ESMatchVisitor(Field field) {
    this.field = field;
    this.searchCase = field.getSearchCase();
  }

  public FilterBuilder getFilterBuilder() {
    return filterBuilder;
  }

  public QueryBuilder getQueryBuilder() {
    return queryBuilder;
  }

  public void aliasedTermMatch(AliasedTermMatch aliasedTermMatch, VisitorContext context) {
    // Terms that aren't aliases in this context are handled exactly as plain value matches,
    // wildcards included.
    if (!aliasedTermMatch.isAlias(context)) {
      valueMatch(aliasedTermMatch, context);
      return;
    }

    String[] values = aliasedTermMatch.getValues(context);
    // One resolved value gives a term filter, several give a terms filter on the same field.
    if (values.length == 1) {
      filterBuilder = FilterBuilders.termFilter(field.getSearchableName(), searchCase.apply(values[0]));
    } else {
      filterBuilder = FilterBuilders.termsFilter(field.getSearchableName(), searchCase.apply(values));
    }
  }

  public void valueMatch(ValueMatch valueMatch, VisitorContext context) {
    String value = valueMatch.getValue(context);

    // Only the first asterisk counts: "abc*" becomes a prefix filter on "abc", "a*bc" a prefix
    // filter on "a", a lone "*" an exists filter, and "*abc" is rejected.
    int pos = value.indexOf('*');

    if (pos == 0 && value.length() > 1) {
      throw new IllegalStateException("may not prefix queries with a wildcard");
    } else if (pos == 0) {
      filterBuilder = FilterBuilders.existsFilter(field.getSearchableName());
      return;
    } else if (pos > 0) {
      filterBuilder = FilterBuilders.prefixFilter(field.getSearchableName(), searchCase.apply(value.substring(0, pos)));
      return;
    }

    filterBuilder = FilterBuilders.termFilter(field.getSearchableName(), searchCase.apply(value));
  }

  public void unaryOpMatch(UnaryOpMatch unaryOpMatch, VisitorContext context) {
    Match match = unaryOpMatch.getMatch();

    // Comparison operators need a match that can supply an object value; other matches go to
    // throwUnsupported.
    if (!(match instanceof ObjectValue)) {
      throwUnsupported(unaryOpMatch);
    }

    // Read before the switch, although EQUAL does not use it.
    Object numberValue = ((ObjectValue) match).getObjectValue(context);

    String searchableName = field.getSearchableName();

    switch (unaryOpMatch.getOp()) {
      case NONE:
        throwUnsupported(unaryOpMatch);
        break;
      case LESS:
        filterBuilder = FilterBuilders.rangeFilter(searchableName).lt(numberValue);
        break;
      case LESS_EQUAL:
        filterBuilder = FilterBuilders.rangeFilter(searchableName).lte(numberValue);
        break;
      case EQUAL:
        // Equality revisits the inner match with this visitor, so its own kind picks the filter;
        // for example, an inner value match ending in a wildcard still becomes a prefix filter.
        match.visit(this, context);
        break;
      case NOT_EQUAL:
        throwUnsupported(unaryOpMatch);
        break;
      case GREATER_EQUAL:
        filterBuilder = FilterBuilders.rangeFilter(searchableName).gte(numberValue);
        break;
      case GREATER:
        filterBuilder = FilterBuilders.rangeFilter(searchableName).gt(numberValue);
        break;
    }
  }

  public void rangeMatch(RangeMatch rangeMatch, VisitorContext context) {
    RangeFilterBuilder rangeFilterBuilder = FilterBuilders.rangeFilter(field.getSearchableName());

    // Both bounds go onto the same range filter and each side's Inclusion picks the operator, so
    // an inclusive left bound of 10 and an exclusive right bound of 20 give gte(10) and lt(20).
    addRange(context, rangeMatch.getLhsInclusion(), rangeFilterBuilder, rangeMatch.getLhs());
    addRange(context, rangeMatch.getRhsInclusion(), rangeFilterBuilder, rangeMatch.getRhs());

    filterBuilder = rangeFilterBuilder;
  }

  public void addRange(VisitorContext context, Inclusion inclusion, RangeFilterBuilder rangeFilterBuilder, Match range) {
    // Range bounds must be numeric values; others go to throwUnsupported.
    if (!(range instanceof NumberValue)) {
      throwUnsupported(range);
    }

    Number value = (Number) ((NumberValue) range).getObjectValue(context);

    switch (inclusion) {
      case LH_INCLUSIVE:
        rangeFilterBuilder.gte(value);
        break;
      case LH_EXCLUSIVE:
        rangeFilterBuilder.gt(value);
        break;
      case RH_INCLUSIVE:
        rangeFilterBuilder.lte(value);
        break;
      case RH_EXCLUSIVE:
        rangeFilterBuilder.lt(value);
        break;
    }
  }

  public void absoluteDateTimeRangeMatch(AbsoluteDateTimeRangeMatch absoluteDateTimeRangeMatch, VisitorContext context) {
    Match match = absoluteDateTimeRangeMatch.getMatch();

    if (!(match instanceof LongValue)) {
      throwUnsupported(match);
    }

    // The long is used only by the one-sided operators; NONE and EQUAL take both bounds from the
    // range itself.
    Long longValue = ((LongValue) match).getLongValue(context);

    String searchableName = field.getSearchableName();

    switch (absoluteDateTimeRangeMatch.getOp()) {
      case NONE:
      case EQUAL:
        // Handled as a two-sided range using the bounds this match carries as a RangeMatch.
        rangeMatch(absoluteDateTimeRangeMatch, context);
        break;
      case LESS:
        filterBuilder = FilterBuilders.rangeFilter(searchableName).lt(longValue);
        break;
      case LESS_EQUAL:
        filterBuilder = FilterBuilders.rangeFilter(searchableName).lte(longValue);
        break;
      case NOT_EQUAL:
        throwUnsupported(absoluteDateTimeRangeMatch);
        break;
      case GREATER_EQUAL:
        filterBuilder = FilterBuilders.rangeFilter(searchableName).gte(longValue);
        break;
      case GREATER:
        filterBuilder = FilterBuilders.rangeFilter(searchableName).gt(longValue);
        break;
    }
  }

  public void regexMatch(RegExMatch regExMatch, VisitorContext context) {
    // The pattern is case-adjusted like other string values before going into the regexp filter.
    filterBuilder = FilterBuilders.regexpFilter(field.getSearchableName(), searchCase.apply(regExMatch.getValue(context)));
  }

  public void booleanOpMatch(BooleanOpMatch booleanOpMatch, VisitorContext context) {
    // Each side gets its own visitor on the same field, so the two results don't overwrite each
    // other.
    ESMatchVisitor lhsVisitor = (ESMatchVisitor) booleanOpMatch.getLhs().visit(new ESMatchVisitor(field), context);
    ESMatchVisitor rhsVisitor = (ESMatchVisitor) booleanOpMatch.getRhs().visit(new ESMatchVisitor(field), context);

    // The context's term operator resolves the op, and an op that still comes out as DEFAULT is
    // treated like OR.
    switch (context.getTermOp().resolveDefault(booleanOpMatch.getOp())) {
      case AND:
        // Filter and query parts are combined separately through ESUtil; for leaf matches such as
        // term filters the query parts are null.
        filterBuilder = ESUtil.and(lhsVisitor.getFilterBuilder(), rhsVisitor.getFilterBuilder());
        queryBuilder = ESUtil.and(lhsVisitor.getQueryBuilder(), rhsVisitor.getQueryBuilder());
        break;
      case DEFAULT:
      case OR:
        filterBuilder = ESUtil.or(lhsVisitor.getFilterBuilder(), rhsVisitor.getFilterBuilder());
        queryBuilder = ESUtil.or(lhsVisitor.getQueryBuilder(), rhsVisitor.getQueryBuilder());
        break;
    }
  }

  public void stringLiteralMatch(StringLiteralMatch stringLiteralMatch, VisitorContext context) {
    filterBuilder = FilterBuilders.termFilter(field.getSearchableName(), searchCase.apply(stringLiteralMatch.getValue(context)));
  }

  public void bytesMatch(BytesMatch bytesMatch, VisitorContext context) {
    // Byte sizes and durations match by exact long equality, not by range.
    filterBuilder = FilterBuilders.termFilter(field.getSearchableName(), bytesMatch.getLongValue(context));
  }

  @Override
  public void ordinalDateTimeMatch(OrdinalDateTimeMatch ordinalDateTimeMatch, VisitorContext context) {
    // Adds nothing to the base visitor's handling.
    super.ordinalDateTimeMatch(ordinalDateTimeMatch, context);
  }

  @Override
  public void offsetDateTimeMatch(OffsetDateTimeMatch offsetDateTimeMatch, VisitorContext context) {
    super.offsetDateTimeMatch(offsetDateTimeMatch, context);
  }

  public void durationMatch(DurationMatch durationMatch, VisitorContext context) {
    filterBuilder = FilterBuilders.termFilter(field.getSearchableName(), durationMatch.getLongValue(context));
  }

  public void idMatch(IDMatch idMatch, VisitorContext context) {
    // A full id matches on document ids rather than on the field; a partial id matches as a prefix
    // of the field value.
    if (!idMatch.isPartial()) {
      filterBuilder = FilterBuilders.idsFilter().addIds(searchCase.apply(idMatch.getValue(context)));
    } else if (usePrefix) {
      // how to handle case sensitivity here?
      filterBuilder = FilterBuilders.prefixFilter(field.getSearchableName(), idMatch.getValue(context));
    } else {
      filterBuilder = FilterBuilders.termFilter(field.getSearchableName(), searchCase.apply(idMatch.getValue(context)) + '*');
    }
  }

  public void nestedTermMatch(NestedTermMatch nestedTermMatch, VisitorContext context) {
    String nested = nestedTermMatch.getNested();

    // The nested key arrives with its trailing colon, e.g. "key:", which is checked and stripped
    // before the path is built.
    if (!nested.endsWith(":")) {
      throw new IllegalStateException("nested field should end with a colon (:), got: " + nested);
    }

    nested = nested.substring(0, nested.length() - 1);

    ESMatchVisitor visitor;
    // The field's stored sub-type decides how many key levels the nested text holds; other
    // sub-types go to throwUnsupported.
    switch (field.getStoredAsSubType()) {
      case MapOf:
        visitor = nestedMapOf(nestedTermMatch, context, nested);
        break;
      case MapOfMapOf:
        visitor = nestedMapOfMapOf(nestedTermMatch, context, nested);
        break;
      default:
        throwUnsupported(nestedTermMatch);
        return;
    }

    filterBuilder = visitor.getFilterBuilder();
    queryBuilder = visitor.getQueryBuilder();
  }

  public ESMatchVisitor nestedMapOf(NestedTermMatch nestedTermMatch, VisitorContext context, String nested) {
    nested = field.getSearchCase().apply(nested);

    // The key is case-adjusted first; with searchable name "attrs" and key "env" this gives
    // "attrs.env".
    String nestedName = String.format("%s.%s", field.getSearchableName(), nested);

    return applyNested(nestedTermMatch, context, nestedName);
  }

  public ESMatchVisitor nestedMapOfMapOf(NestedTermMatch nestedTermMatch, VisitorContext context, String nested) {
    nested = field.getSearchCase().apply(nested);

    // Splits at the last colon, so "a:b" on field "attrs" becomes "attrs.a.b"; a key with no colon
    // makes lastIndexOf return -1 and substring throw.
    int pos = nested.lastIndexOf(':');

    String nestedName = String.format("%s.%s.%s", field.getSearchableName(), nested.substring(0, pos), nested.substring(pos + 1));

    return applyNested(nestedTermMatch, context, nestedName);
  }

  public ESMatchVisitor applyNested(NestedTermMatch nestedTermMatch, VisitorContext context, String nestedName) {
    // The inner match is visited by a fresh visitor bound to the sub-field name, and that visitor
    // is returned so nestedTermMatch can take its results.
    Field nestedField = new Field(field, nestedName); // copy field to nested name

    return (ESMatchVisitor) nestedTermMatch.getMatch().visit(new ESMatchVisitor(nestedField), context);
  }

}
