/*
 * Parses search texts with a QueryParser built over a TestSearch field set and one "terms"
 * aggregation. It then prints the parsed request back with StringRequestNodeVisitor, or collects
 * its date intervals with IntervalRequestNodeVisitor. The printed strings show the normalised
 * tree: explicit operators, grouping from the left, units turned into numbers and dates into
 * epoch-millisecond ranges. Requests built with RequestBuilder are checked to parse into the same
 * form, and a bad status value must report where it stands.
 */
package driven.search.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import driven.search.Aggregation;
import driven.search.AggregationFunction;
import driven.search.ParamType;
import driven.search.Search;
import driven.search.SearchType;
import driven.search.SearchableField;
import driven.search.ast.BooleanOp;
import driven.search.ast.RequestNode;
import driven.search.ast.UnaryOp;
import driven.search.query.BooleanClauseBuilder;
import driven.search.query.RequestBuilder;
import driven.search.query.RootSearchBuilder;
import driven.search.query.SingleClauseBuilder;
import driven.search.unit.CalendarUnits;
import driven.search.util.DateTimeUtil;
import driven.search.visitor.VisitorContext;
import driven.search.visitor.interval.IntervalRequestNodeVisitor;
import driven.search.visitor.string.StringRequestNodeVisitor;

import java.util.Arrays;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.junit.Test;

public class QueryParserTest
{
  /**
   * Keeps the first two fields of the base Search and adds one field for each search type the
   * tests use: string, date-time, bytes, duration and numeric.
   */
  static class TestSearch extends Search
  {
    @Override
    public SearchableField[] getSearchableFields()
    {
      SearchableField[] base = super.getSearchableFields();
      return new SearchableField[]{base[0], base[1], new SearchableField("name", SearchType.StringValue),
        new SearchableField("startTime", SearchType.DateTime), new SearchableField("size", SearchType.Bytes),
        new SearchableField("duration", SearchType.Duration), new SearchableField("count", SearchType.Numeric)};
    }
  }

  /**
   * The parser knows a single aggregation, terms, which takes one string parameter named field.
   */
  final QueryParser parser = new QueryParser(new TestSearch(), new Aggregation()
  {
    @Override
    public AggregationFunction[] getAggregations()
    {
      return new AggregationFunction[]{new AggregationFunction("terms", "field", ParamType.String)};
    }
  });

  @Test
  public void parseAndPrintBack()
  {
    // dates print as epoch millis; terms joined without an operator print without one
    String query = "app:( flow:( status:(failed or active) ) name:\"my \\\"x\\\" app\" and ( size:>=5kb or duration:[1m to 2h} )"
      + " and count:!=3 startTime:2015-01-02 startTime:\"last 2 days\" or startTime:\"last monday\" ) fields:name from:10 limit:5";
    // "last monday" prints as a range starting at this value and ending 86400000 ms (one day)
    // later.
    long monday = DateTimeUtil.beginningOfPriorAbsolute(Locale.US, CalendarUnits.days, 2);
    // "failed or active" keeps FAILED and expands active into four statuses. 5kb prints as 5120 (5
    // × 1024). 1m and 2h print as 60000 and 7200000 ms, and the range keeps its exclusive "}" end.
    // 2015-01-02 becomes a range 86400000 ms long. Each term joined without an operator wraps
    // everything before it in one more pair of parentheses. "last 2 days" runs from the start of
    // two days back to the start of today.
    assertEquals("app:( flow:( status:( FAILED OR ( PENDING OR STARTED OR SUBMITTED OR RUNNING ) ) )"
      + " ( ( ( ( ( name:\"my \\\"x\\\" app\" AND ( size:>=5120 OR duration:[ 60000 TO 7200000 } ) ) AND count:!=3 )"
      + " startTime:[ 1420156800000 TO 1420243200000 } )"
      + " startTime:[ " + DateTimeUtil.beginningOfRelative(Locale.US, CalendarUnits.days, -2)
      + " TO " + DateTimeUtil.beginningOfRelative(Locale.US, CalendarUnits.days, 0) + " } )"
      + " OR startTime:[ " + monday + " TO " + (monday + 86400000L) + " } ) ) fields:name from:10 limit:5",
      parser.parse(query).getRequestNode().visit(new StringRequestNodeVisitor()).buildString());
    // a comparison with a relative date bounds one side at its unit and leaves the other open
    long yesterday = DateTimeUtil.beginningOfRelative(Locale.US, CalendarUnits.days, -1);
    // ">" on "2 days ago" starts after that day, at the start of yesterday, and runs inclusively
    // to Long.MAX_VALUE. "<" on "1 day ago" runs from 0 up to, but not including, the start of
    // yesterday. With no from or limit, the print shows the defaults 0 and 100.
    assertEquals("app:( ( startTime:[ " + yesterday + " TO " + Long.MAX_VALUE + " ] AND startTime:[ 0 TO " + yesterday + " } ) )"
      + " from:0 limit:100", parser.parse("app:( startTime:>\"2 days ago\" and startTime:<\"1 day ago\" )").getRequestNode()
      .visit(new StringRequestNodeVisitor()).buildString());
    // an equality on a relative day ends before the next day, as the bare day does
    assertEquals("app:( startTime:[ " + yesterday + " TO " + DateTimeUtil.beginningOfRelative(Locale.US, CalendarUnits.days, 0) + " } )"
      + " from:0 limit:100", parser.parse("app:( startTime:=\"1 day ago\" )").getRequestNode().visit(new StringRequestNodeVisitor()).buildString());
  }

  @Test
  public void builtRequestParses()
  {
    // The builder collects the result fields, a named aggregation with its parameter, and a root
    // search on slice carrying an app relation filter and an OR of two clauses. build() yields
    // text the parser then reads.
    RequestBuilder builder = new RequestBuilder().fields("name", "size");
    builder.aggregation("names", "terms").addParam("field", "name");
    RootSearchBuilder root = builder.rootSearch("slice");
    root.relationFilter("app").addTerm("id", "ABCDEF");
    root.setLogicalOp(new BooleanClauseBuilder(new SingleClauseBuilder("status").addValue("running"),
      new SingleClauseBuilder("startTime").addValue(1420156800000L, UnaryOp.GREATER), BooleanOp.OR));
    // The id term prints with a trailing "*" and the status value in upper case. The GREATER value
    // becomes an inclusive range ending at "NOW", the string the VisitorContext supplies.
    assertEquals("slice:( app:( id:ABCDEF* ) ( status:RUNNING OR startTime:[ 1420156800000 TO NOW ] ) )"
      + " agg:( names:( terms:( field:name ) ) ) fields:name,size from:0 limit:100",
      parser.parse(builder.build()).getRequestNode().visit(new StringRequestNodeVisitor(), new VisitorContext("NOW")).buildString());
  }

  @Test
  public void malformedQueryGivesPosition()
  {
    try
    {
      parser.parse("app:( status:bogus )");
      fail();
    }
    catch (SearchParserException exception)
    {
      // Counting from 1, position 14 is the "b" of "bogus" in "app:( status:bogus )", so the error
      // points at the rejected value.
      assertTrue(exception.getMessage(), exception.getMessage().contains("(line 1, pos 14)"));
    }
  }

  @Test
  public void dateRangesGiveIntervals()
  {
    // a date covers its whole unit in the request's time zone; ">" starts after that unit, "<=" ends
    // after it, an exclusive range bound moves past its unit, and filters keep their own intervals
    RequestNode request = parser.parse("app:( flow:( startTime:2015-01-02 ) startTime:2015-01-02 and startTime:>2015-01"
      + " and startTime:<=2015 and startTime:{2015-01-01 to 2015-01-31} and name:x ) timezone:America/New_York").getRequestNode();
    // The root intervals come from the app-level filters in query order. The flow filter's
    // interval goes to the filter intervals, and name:x adds none.
    IntervalRequestNodeVisitor visitor = request.visit(new IntervalRequestNodeVisitor());
    Interval day = new Interval(ny(2015, 1, 2), ny(2015, 1, 3), DateTimeZone.UTC);
    // Traced in New York time: 2015-01-02 covers midnight to next midnight. >2015-01 starts at
    // 2015-02-01. <=2015 ends at 2016-01-01 with 0 as its open start. The exclusive start of
    // {2015-01-01 to 2015-01-31} moves to 2015-01-02, while its exclusive end stays at midnight of
    // 2015-01-31.
    assertEquals(Arrays.asList(day, new Interval(ny(2015, 2, 1), Long.MAX_VALUE, DateTimeZone.UTC),
      new Interval(0L, ny(2016, 1, 1), DateTimeZone.UTC),
      new Interval(ny(2015, 1, 2), ny(2015, 1, 31), DateTimeZone.UTC)), visitor.getRootIntervals());
    // The only filter's list holds just its one day.
    assertEquals(Arrays.asList(day), visitor.getFilterIntervals().values().iterator().next());
  }

  static long ny(int year, int month, int day)
  {
    // Midnight of the date in New York as epoch millis, matching the request's timezone parameter.
    return new DateTime(year, month, day, 0, 0, DateTimeZone.forID("America/New_York")).getMillis();
  }
}
