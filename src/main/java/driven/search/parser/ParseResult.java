package driven.search.parser;

import driven.search.ast.RequestNode;
import driven.search.builder.Builder;

import java.util.ArrayList;
import java.util.List;

import org.parboiled.errors.ErrorUtils;
import org.parboiled.errors.ParseError;
import org.parboiled.support.ParsingResult;

/**
 * The outcome of parsing a query: the request tree, or the errors.
 */
public class ParseResult {

    private final ParsingResult<RequestNode> parsingResult;

    // QueryParser passes the parse time, which nothing reads
    public ParseResult(ParsingResult<RequestNode> parsingResult, long duration) {
        this.parsingResult = parsingResult;
    }

    public ParsingResult<RequestNode> getParsingResult() {
        return parsingResult;
    }

    /**
     * Null when the query did not parse.
     */
    public RequestNode getRequestNode() {
        return parsingResult.resultValue;
    }

    public boolean hasErrors() {
        return parsingResult.hasErrors();
    }

    public List<String> getErrorMessages() {
        List<String> result = new ArrayList<>();
        for (ParseError error : parsingResult.parseErrors) {
            result.add(ErrorUtils.printParseError(error));
        }
        return result;
    }

    public <T> T build(Builder<T> builder) {
        return builder.build(getRequestNode());
    }
}
