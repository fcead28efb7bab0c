/*
 * Wraps each parse of the base query parser in a shared timer and counts parse failures on a
 * shared meter; the failing exception is rethrown unchanged.
 */
package driven.common.es.query.search;

import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;

import driven.common.metrics.Metrics;
import driven.common.search.parser.FieldAggregation;
import driven.common.search.parser.FieldsSearch;
import driven.search.parser.ParseResult;
import driven.search.parser.QueryParser;
import driven.search.parser.SearchParserException;

/**
 * Extends the {@link driven.search.parser.QueryParser} to instrument parsing with metrics.
 *
 */
public class SearchQueryParser
    extends QueryParser
{
    private static com.codahale.metrics.Timer PARSER_TIMER = Metrics.getServerTimer("search.parse.requests");
    private static com.codahale.metrics.Meter PARSER_ERRORS = Metrics.getServerMeter("search.parse.errors");

    public SearchQueryParser() {
        super(new FieldsSearch(), new FieldAggregation());
    }

    @Override
    public ParseResult parse(String queryString) {
        // The finally block stops the timer on success and on failure alike, so failed parses are
        // timed too; only SearchParserException marks the error meter.
        com.codahale.metrics.Timer.Context context = PARSER_TIMER.time();
        try {
            return super.parse(queryString);
        } catch (SearchParserException exception) {
            PARSER_ERRORS.mark();
            throw exception;
        } finally {
            context.stop();
        }
    }
}
