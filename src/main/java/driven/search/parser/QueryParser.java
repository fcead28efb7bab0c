/*
 * Parses a query string into a RequestNode with parboiled. Each call builds a new RequestParser
 * for the given search and aggregation and runs its RequestRoot rule with a reporting runner. The
 * call is timed, and the result and duration are wrapped in a ParseResult. A parse with errors is
 * logged and thrown as SearchParserException. With debug logging on, the parsed tree is rendered
 * back to a string.
 */
package driven.search.parser;

import driven.search.Aggregation;
import driven.search.Search;
import driven.search.ast.RequestNode;
import driven.search.visitor.VisitorContext;
import driven.search.visitor.string.StringRequestNodeVisitor;

import org.parboiled.Parboiled;
import org.parboiled.errors.ErrorUtils;
import org.parboiled.parserunners.ReportingParseRunner;
import org.parboiled.support.ParsingResult;

public class QueryParser {
    private final Search search;
    private final Aggregation aggregation;

    public QueryParser(Search search, Aggregation aggregation) {
        this.search = search;
        this.aggregation = aggregation;
    }

    protected RequestParser createParser() {
        // Parboiled builds an enhanced subclass and passes both arguments to the RequestParser
        // constructor, which rejects a null aggregation.
        return Parboiled.createParser(RequestParser.class, search, aggregation);
    }

    protected ReportingParseRunner<RequestNode> createParserRunner() {
        return new ReportingParseRunner<>(createParser().RequestRoot());
    }

    public ParseResult parse(String queryString) {
        long start = System.currentTimeMillis();
        // A new parser and runner are created for every parse, so no rule state carries over
        // between queries.
        ParsingResult<RequestNode> result = createParserRunner().run(queryString);
        // Wall-clock milliseconds covering only the run itself.
        long duration = System.currentTimeMillis() - start;
        ParseResult parseResult = new ParseResult(result, duration);
        if (result.hasErrors()) {
            ParserLogger.LOG.warn(ErrorUtils.printParseErrors(result));
            // The exception carries the ParseResult, so callers can read the errors and timing.
            throw new SearchParserException(parseResult);
        }
        // The tree is rendered to a string only when debug is enabled, which avoids that work
        // otherwise.
        if (ParserLogger.LOG.isDebugEnabled()) {
            ParserLogger.LOG.debug("query: {}", result.resultValue.visit(new StringRequestNodeVisitor(), new VisitorContext("*"))
                    .buildString());
        }
        return parseResult;
    }
}
