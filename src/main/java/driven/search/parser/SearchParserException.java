package driven.search.parser;

import driven.search.SearchException;

import org.parboiled.errors.ErrorUtils;

/**
 * A query that does not parse. The message names each error and its line and position.
 */
public class SearchParserException extends SearchException {

    public SearchParserException(ParseResult parseResult) {
        super(ErrorUtils.printParseErrors(parseResult.getParsingResult()));
    }
}
