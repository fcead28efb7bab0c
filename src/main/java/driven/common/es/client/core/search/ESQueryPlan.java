/*
 * Holds one parsed search query together with its collection filters, and turns it into what an
 * Elasticsearch search request needs: the ESQueryTree built from the request node, the fields to
 * fetch and the sort clauses. createSearchIterator hands the plan to an ESSearchIterator. That
 * iterator builds the tree once and calls the field and sort helpers while it prepares each
 * request.
 */
package driven.common.es.client.core.search;

import driven.common.es.client.ESClientProvider;
import driven.common.es.client.core.search.tree.ESQueryTree;
import driven.common.es.query.search.QueryPlan;
import driven.common.es.query.search.SearchQuery;
import driven.management.schema.ProcessSchema;
import driven.search.ast.BooleanOp;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class ESQueryPlan extends QueryPlan<ESClientProvider> {

    /**
     * Fallback fetch list used when the query declares no result fields, so only the process id is
     * fetched.
     */
    private final static String[] DEFAULT_FIELDS = {ProcessSchema.Process.id};
    private ESQueryBuilder esQueryBuilder;

    public ESQueryPlan(BooleanOp defaultTermOp,
                       BooleanOp defaultFieldOp,
                       TimeZone defaultTimeZone,
                       Locale defaultLocale,
                       Map<String, String> collectionFilters,
                       SearchQuery searchQuery) {
        super(searchQuery, collectionFilters);
        // The defaults are captured once, and every createQueryTree call reuses this builder.
        esQueryBuilder = new ESQueryBuilder(defaultTermOp, defaultFieldOp, defaultTimeZone, defaultLocale);
    }

    @Override
    public ESSearchIterator createSearchIterator(ESClientProvider esClientProvider) {
        return new ESSearchIterator(this, esClientProvider);
    }

    public ESQueryTree createQueryTree() {
        return esQueryBuilder.build(getSearchQuery().getRequestNode());
    }

    public boolean hasDeclaredResultFields() {
        String[] resultFields = getSearchQuery().getResultFields();
        // A null array and an empty array both count as no declared fields.
        return !(resultFields == null || resultFields.length == 0);
    }

    public String[] getResultFields() {
        String[] resultFields = getSearchQuery().getResultFields();
        // For example, a query with no result fields returns a one-element array holding the
        // process id field.
        if (resultFields == null || resultFields.length == 0)
            return DEFAULT_FIELDS;
        return resultFields;
    }

    public void addSortTo(SearchRequestBuilder builder) {
        // An empty sort map adds nothing, so Elasticsearch keeps its default ordering.
        if (getSearchQuery().getSortMap().size() == 0)
            return;
        // Clauses are added in the map's iteration order; true becomes ascending and false
        // descending.
        for (Map.Entry<String, Boolean> entry : getSearchQuery().getSortMap().entrySet())
            builder.addSort(entry.getKey(), entry.getValue() ? SortOrder.ASC : SortOrder.DESC);
    }
}
