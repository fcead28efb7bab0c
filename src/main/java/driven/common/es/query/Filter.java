package driven.common.es.query;

import driven.common.es.client.ESClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.elasticsearch.search.facet.FacetBuilder;
import org.elasticsearch.search.facet.FacetBuilders;

/**
 * Turns a query into the searches a client runs; the result terms are the source fields fetched,
 * starting with the query's result fields.
 */
public abstract class Filter<Q extends Query> {
    protected final Q query;
    protected final Set<String> resultTerms = new LinkedHashSet<>();

    public Filter(Q query) {
        this.query = query;
        if (query.getResultFields() != null)
            resultTerms.addAll(Arrays.asList(query.getResultFields()));
    }

    public Filter(Q query, String... resultTerms) {
        this(query);
        addResultTerms(resultTerms);
    }

    public Filter<Q> addResultTerms(String... terms) {
        Collections.addAll(resultTerms, terms);
        return this;
    }

    public abstract QuerySearch createSearch(ESClient queryClient);

    public abstract void addFacet(String term, FacetBuilder facet);

    /** A terms facet named name over the term; allTerms also lists terms without matches. */
    public void addTermFacet(String name, String term, boolean allTerms) {
        addFacet(term, FacetBuilders.termsFacet(name).field(term).allTerms(allTerms).size(10000));
    }
}
