/*
 * Builds an ESQueryPlan for each search query from fixed planner defaults: OR between terms, AND
 * between fields, an optional time zone and locale, and collection filters, which every plan
 * shares.
 */
package driven.common.es.client.core.search;

import driven.common.es.query.search.QueryPlanner;
import driven.common.es.query.search.SearchQuery;
import driven.search.ast.BooleanOp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class ESQueryPlanner extends QueryPlanner<SearchQuery,ESQueryPlan> {


    private BooleanOp defaultTermOp = BooleanOp.OR;
    private BooleanOp defaultFieldOp = BooleanOp.AND;
    private TimeZone defaultTimeZone;
    private Locale defaultLocale;
    /**
     * Stays the shared empty map unless the constructor receives a non-empty map; that map is
     * copied, so later caller edits don't reach plans.
     */
    private Map<String,String> collectionFilters = Collections.emptyMap();

    /**
     * Leaves time zone and locale null.
     */
    public ESQueryPlanner() {
    }
    public ESQueryPlanner(TimeZone defaultTimeZone, Locale defaultLocale, Map<String, String> collectionFilters) {
        this.defaultTimeZone = defaultTimeZone;
        this.defaultLocale = defaultLocale;
        if (collectionFilters != null && !collectionFilters.isEmpty()) {
            this.collectionFilters = new HashMap<>(collectionFilters);
        }
    }

    @Override
    public ESQueryPlan plan(SearchQuery searchQuery) {
        // Every plan receives the same filter map instance.
        return new ESQueryPlan(defaultTermOp,
                defaultFieldOp,
                defaultTimeZone,
                defaultLocale,
                collectionFilters,
                searchQuery);
    }
}
