/*
 * Wraps a raw search string with the parser that reads it, and parses it lazily. The first call to
 * any accessor that needs the parsed request runs the parser once and caches the result. Field
 * list, sort order and result type are then read off the parsed request node. The request's offset
 * and limit are pushed into the inherited result window at that same moment.
 */
package driven.common.es.query.search;

import driven.common.es.query.PlannableQuery;
import driven.management.meta.ProcessType;
import driven.search.ast.OrderOp;
import driven.search.ast.RequestNode;
import driven.search.parser.ParseResult;
import driven.search.parser.QueryParser;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Main entry point for a search request. Knows how to parse
 * and expose the {@link driven.search.parser.ParseResult} from the parsers.
 *
 */
public class SearchQuery
    extends PlannableQuery<SearchQuery>
{
    private String query;
    private QueryParser queryParser;
    private ParseResult parseResult;

    public SearchQuery(String query, QueryParser queryParser) {
        this.query = query;
        this.queryParser = queryParser;
    }

    public RequestNode getRequestNode() {
        return getParseResult().getRequestNode();
    }

    public String getQueryString() {
        return query;
    }

    /**
     * Parses on the first call only. The request's from and limit reach setResultFrom and
     * setResultSize right after parsing, so they stay unset until something asks for the parse
     * result. The closing self-call just returns the now-cached field.
     */
    public ParseResult getParseResult() {
        if (parseResult != null) {
            return parseResult;
        }
        parseResult = queryParser.parse(query);
        setResultFrom(parseResult.getRequestNode().getFrom());
        setResultSize(parseResult.getRequestNode().getLimit());
        return getParseResult();
    }

    /**
     * Enum.valueOf throws IllegalArgumentException when the root node's type string matches no
     * ProcessType constant exactly.
     */
    public ProcessType getResultType() {
        return ProcessType.valueOf(getParseResult().getRequestNode().getRootSearchNode().getType());
    }

    @Override
    public String[] getResultFields() {
        return getRequestNode().getFields()
                .toArray(new String[getRequestNode().getFields().size()]);
    }

    /**
     * Maps each sort field to true for ascending and false for descending, and NONE counts as
     * ascending. Order follows the request's sort map, so {a: DESC, b: NONE} gives {a=false,
     * b=true}.
     */
    public Map<String, Boolean> getSortMap() {
        Map<String, OrderOp> sort = getRequestNode().getSort();
        if (sort.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, Boolean> result = new LinkedHashMap<>(sort.size());
        for (Map.Entry<String, OrderOp> entry : sort.entrySet()) {
            switch (entry.getValue()) {
                case NONE:
                    result.put(entry.getKey(), true);
                    break;
                case ASC:
                    result.put(entry.getKey(), true);
                    break;
                case DESC:
                    result.put(entry.getKey(), false);
                    break;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SearchQuery{");
        sb.append("search='").append(query).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
