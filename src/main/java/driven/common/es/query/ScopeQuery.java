package driven.common.es.query;

import driven.common.es.client.core.ESScopeClient;
import driven.common.es.query.scope.ScopeQueryParameters;
import driven.common.es.response.query.QueryResult;

import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;

/**
 * An object that executes an ES search query for a scope search.
 */
public abstract class ScopeQuery extends Query {

	public ScopeQuery() {
	}

	public ScopeQuery(int resultFrom, int resultSize) {
		super(resultFrom, resultSize);
	}

	/**
	 * Get an optional integer from query param.
	 * 
	 * @param name
	 *            the query parameter name
	 * @param params
	 *            map of parameters
	 * @param defaultVal
	 *            default value to return if the parameter is absent or blank
	 * @return the parameter's integer value or defaultVal if the parameter is absent or blank
	 */
	protected static int optionalIntFromMap(String name, MultivaluedMap<String, String> params, int defaultVal) {
		// Blank or whitespace-only values count as absent, so "?size= " yields defaultVal.
		if (params.containsKey(name) && !StringUtils.isBlank(params.getFirst(name))) {
			// A non-numeric value is not caught here, so Integer.valueOf throws
			// NumberFormatException instead of falling back to defaultVal.
			return Integer.valueOf(params.getFirst(name));
		}
		return defaultVal;
	}

	/**
	 * Each params variant parses the raw request map into ScopeQueryParameters; the QueryParams
	 * variants skip parsing for callers that already built one.
	 */
	public static QueryResult executeListQueryFromParams(ESScopeClient client, MultivaluedMap<String, String> params) {

		ScopeQueryParameters query = new ScopeQueryParameters(params);
		return client.findAllInstances(query);
	}

	public static QueryResult executeListQueryFromQueryParams(
			ESScopeClient client,
			ScopeQueryParameters queryParams) {
		return client.findAllInstances(queryParams);
	}


	/**
	 * The returned map is whatever the client's aggregation-aware search produces for the given
	 * aggs.
	 */
	public static Map<String, QueryResult> executeListQueryFromParamsWithAggregates(
			ESScopeClient client,
			MultivaluedMap<String, String> params,
			Map<String, AbstractAggregationBuilder> aggs) {
		ScopeQueryParameters query = new ScopeQueryParameters(params);
		return client.findAllInstances(query, aggs);
	}

	public static Map<String, QueryResult> executeListQueryFromQueryParamsWithAggregates(
			ESScopeClient client,
			ScopeQueryParameters query,
			Map<String, AbstractAggregationBuilder> aggs) {
		return client.findAllInstances(query, aggs);
	}

}
