/*
 * Runs directory searches against the general index type and turns the multi-search responses into
 * nested maps. The query methods build a DirectoryFilter from a DirectoryQuery, pass the search it
 * creates to executeAction, and hand the MultiSearchResponse to QueryUtils helpers. The facet
 * finders add a term facet named "facet" to the filter and collect the Facets from every
 * successful response item. They then flatten those into a LinkedHashMap keyed first by facet name
 * ("facet" or "stats") and then by bucket key, where each bucket map holds the field name mapped
 * to that key plus a "count".
 */
package driven.common.es.client;

import com.google.common.collect.Maps;

import driven.common.es.DirectoryFilter;
import driven.common.es.index.TimeBasedIndex;
import driven.common.es.query.DirectoryQuery;
import driven.common.es.query.Filter;
import driven.common.es.query.QueryUtils;
import driven.common.es.query.Request;
import driven.common.es.response.Result;
import driven.common.es.response.query.FacetResult;
import driven.common.es.response.query.QueryResult;
import driven.management.schema.AppSchema;
import driven.management.schema.ProcessSchema;
import driven.management.schema.TapSchema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.facet.Facet;
import org.elasticsearch.search.facet.Facets;
import org.elasticsearch.search.facet.datehistogram.DateHistogramFacet;
import org.elasticsearch.search.facet.histogram.HistogramFacet;
import org.elasticsearch.search.facet.statistical.StatisticalFacet;
import org.elasticsearch.search.facet.terms.TermsFacet;

public class ESDirectoryClient extends ESClient {
    /**
     * The index type is fixed to DRIVEN_GENERAL, so callers only choose the provider.
     */
    public ESDirectoryClient(ESClientProvider esClientProvider) {
        // TODO generalise me - this is a fixed "general" index type
        super(TimeBasedIndex.IndexType.DRIVEN_GENERAL, esClientProvider);
    }

    public Result query(Request directoryRequest) {
        // The cast means a Request whose query is not a DirectoryQuery fails here with
        // ClassCastException.
        Map<String, Map<String, Object>> map = query((DirectoryQuery) directoryRequest.getQuery());
        return new QueryResult<>(directoryRequest.getQuery(), map);
    }

    // TODO make me return a Collection<Map<String,Object>>
    public Map<String, Map<String, Object>> query(DirectoryQuery query) {
        DirectoryFilter filter = new DirectoryFilter(query);

        // The process id is added as a result term, and the same field is passed below as the key
        // for the ordered map.
        MultiSearchResponse hits = executeAction(filter.addResultTerms(ProcessSchema.Process.id).createSearch(this));

        return QueryUtils.makeOrderedMapObjectWith(hits, ProcessSchema.Process.id, query.getResultFields());
    }

    public Set<String> findTapChildIDsFromFlowIDs(Collection<String> flowIds) {
        // The flow IDs are copied into a List for the DirectoryQuery constructor, and only the
        // process id is requested as a result field.
        List<String> flowIdList = new ArrayList<>();
        flowIdList.addAll(flowIds);
        DirectoryQuery query = new DirectoryQuery(flowIdList, new String[]{ProcessSchema.Process.id});

        DirectoryFilter filter = new DirectoryFilter(query);

        // Unlike query(DirectoryQuery), no result terms are added to this filter before the search
        // is built.
        MultiSearchResponse hits = executeAction(filter.createSearch(this));

        // parse the output
        return QueryUtils.getIDsFromResponse(hits);
    }

    /**
     * Owners are read from AppSchema.App.owner, while the protocol, tap type and scheme type
     * finders below take the same path with TapSchema.Tap fields.
     */
    public FacetResult findAllOwners(Request<DirectoryQuery> request) {
        return getFacetsInternal(request, AppSchema.App.owner);
    }

    private FacetResult getFacetsInternal(Request<DirectoryQuery> request, String termName) {
        DirectoryQuery query = request.getQuery();

        // The allTerms flag is always false on this path, and the nested map is wrapped together
        // with the original query.
        return new FacetResult<>(query, getFacetsInternal(query, termName, false));
    }

    public FacetResult findAllProtocols(Request<DirectoryQuery> request) {
        return getFacetsInternal(request, TapSchema.Tap.protocol);
    }

    public FacetResult findAllTapTypes(Request<DirectoryQuery> request) {
        return getFacetsInternal(request, TapSchema.Tap.tapType);
    }

    public FacetResult findAllSchemeTypes(Request<DirectoryQuery> request) {
        return getFacetsInternal(request, TapSchema.Tap.schemeType);
    }

    private Map<String, Map<String, Object>> getFacetsInternal(DirectoryQuery query, String termName, boolean allTerms) {
        DirectoryFilter filter = new DirectoryFilter(query, termName);

        // The facet is always named "facet", which is the name putFacet later looks up.
        filter.addTermFacet("facet", termName, allTerms);

        return getFacetsInternal(filter, termName);
    }

    protected Map<String, Map<String, Object>> getFacetsInternal(Filter filter, String termName) {
        List<Facets> facets = new ArrayList<>();

        // Each item of the multi-search is checked on its own, and only its facets are kept.
        MultiSearchResponse items = executeAction(filter.createSearch(this));

        for (MultiSearchResponse.Item item : items) {
            SearchResponse response = item.getResponse();

            // Check if there was an error while processing this query
            if (response == null) {
                // A null response marks a failed sub-search, which is skipped so the others still
                // count; if every item fails, the result is an empty map.
                continue;
            }

            Facets responseFacet = response.getFacets();

            if (responseFacet != null) {
                facets.add(responseFacet);
            }
        }

        return makeMapObjectWith(facets, termName);
    }

    @SuppressWarnings("unchecked")
    protected Map makeMapObjectWith(List<Facets> facetList, String fieldName) {
        Map root = Maps.newLinkedHashMap();

        for (Facets facets : facetList) {
            putFacet(root, facets, "facet", fieldName);
            putFacet(root, facets, "stats", fieldName);
        }

        return root;
    }

    @SuppressWarnings("unchecked")
    private void putFacet(Map root, Facets facets, String facetName, String fieldName) {
        // A response without this facet leaves root unchanged.
        if (facets.facet(facetName) == null) {
            return;
        }

        Map value = makeMapObjectWith(facets, facetName, fieldName);

        // Check if we should NOT override an existing exact match
        if (root.containsKey(facetName) && value.isEmpty()) {
            return;
        }

        root.put(facetName, value);
    }

    @SuppressWarnings("unchecked")
    protected Map makeMapObjectWith(Facets facets, String facetName, String fieldName) {
        // Facet types other than the four handled below produce an empty map.
        Map root = Maps.newLinkedHashMap();
        Facet facet = facets.facet(facetName);

        if (facet instanceof TermsFacet) {
            for (TermsFacet.Entry entry : ((TermsFacet) facet).getEntries()) {
                // createPutMap reuses the child map when two entries share a term, so the later
                // entry's count overwrites the earlier one.
                Map node = createPutMap(root, entry.getTerm().string());

                node.put(fieldName, entry.getTerm().string());
                node.put("count", entry.getCount());
            }
        } else if (facet instanceof DateHistogramFacet) {
            for (DateHistogramFacet.Entry entry : ((DateHistogramFacet) facet).getEntries()) {
                // The bucket time becomes a decimal string key; for example, 1400000000000 is
                // stored under "1400000000000" and is also put under fieldName.
                String time = Long.toString(entry.getTime());
                Map node = createPutMap(root, time);

                node.put(fieldName, time);
                node.put("count", entry.getCount());
            }
        } else if (facet instanceof HistogramFacet) {
            for (HistogramFacet.Entry entry : ((HistogramFacet) facet).getEntries()) {
                String time = Long.toString(entry.getKey());
                Map node = createPutMap(root, time);

                node.put(fieldName, time);
                node.put("count", entry.getCount());
            }
        } else if (facet instanceof StatisticalFacet) {
            StatisticalFacet statisticalFacet = (StatisticalFacet) facet;
            // Statistical values are put directly on root rather than in a child map, giving eight
            // flat keys.
            root.put("count", statisticalFacet.getCount());
            root.put("max", statisticalFacet.getMax());
            root.put("min", statisticalFacet.getMin());
            root.put("mean", statisticalFacet.getMean());
            root.put("std_deviation", statisticalFacet.getStdDeviation());
            root.put("sum_of_squares", statisticalFacet.getSumOfSquares());
            root.put("variance", statisticalFacet.getVariance());
            root.put("total", statisticalFacet.getTotal());
        }

        return root;
    }

    @SuppressWarnings("unchecked")
    protected static Map createPutMap(Map node, String fieldName) {
        if (node.containsKey(fieldName)) {
            return (Map) node.get(fieldName);
        } else {
            LinkedHashMap childMap = Maps.newLinkedHashMap();
            node.put(fieldName, childMap);

            return childMap;
        }
    }
}
