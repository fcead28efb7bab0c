/*
 * Runs scope queries against Elasticsearch process indices and applies scripted updates to stored
 * process documents, using the inherited index manager and client. runQuery sends each target to a
 * facet or statistics helper; these build aggregations and call findAllInstances. When the
 * parameters hold queries for more than one process level, findAllInstances first resolves
 * matching IDs from the other levels in one multi-search, then narrows the base level's query by
 * those IDs (intersected when levels are ANDed, unioned when ORed) before the final search.
 * markAppsAsStopped reads each app's latest step update time through an aggregation, then hands
 * the changes to updateDocument, which appends an audit record and sends one bulk request.
 */
package driven.common.es.client.core;

import com.google.common.collect.Maps;

import driven.common.datamodel.scope.DurationPeriod;
import driven.common.es.ESUtil;
import driven.common.es.client.ESClientProvider;
import driven.common.es.query.QuerySearch;
import driven.common.es.query.QueryUtils;
import driven.common.es.query.scope.ScopeQueryFactory;
import driven.common.es.query.scope.ScopeQueryParameters;
import driven.common.es.response.query.FacetResult;
import driven.common.es.response.query.QueryResult;
import driven.common.util.MultivaluedHashMap;
import driven.common.util.logging.DrivenLogger;
import driven.management.meta.ProcessType;
import driven.management.meta.ScopeTarget;
import driven.management.schema.AppSchema;
import driven.management.schema.ChildSchema;
import driven.management.schema.ProcessSchema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.action.update.UpdateRequestBuilder;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.script.ScriptService;
import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.filter.FilterAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.nested.NestedBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.TermsBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class ESScopeClient extends ESCascadingIndexClient {

  /**
   * Key of the hits result in every map returned by findAllInstances; aggregation results are
   * keyed by their own names and merged afterwards, so an aggregation named this would replace the
   * hits entry.
   */
  public static final String DEFAULT_RESULT_NAME = "*DEFAULT_RESULT*";

  public ESScopeClient(ESClientProvider clientProvider) {
    super(clientProvider);
  }

  /**
   * TYPE ignores the given parameters; any target without a case here throws
   * IllegalStateException.
   */
  public QueryResult runQuery(ScopeTarget target, ScopeQueryParameters query) {
    switch (target) {
      case ID:
        return findAllInstances(query);
      case TYPE:
        return findAllTypes();
      case NAME:
        return findAllNames(query);
      case OWNER:
        return findAllOwners(query);
      case TAGS:
        return findAllTags(query);
      case CAUSE:
        return findAllCauses(query);
      case STATUS:
        return getStatusStats(query);
      case DURATION:
        return getDurationStats(query);
      case COUNTER:
        return getCounterStats(query);
      default:
        throw new IllegalStateException("result type not found: " + target);
    }
  }

  /**
   * Uses the NULL parameters with allTerms set, so the terms aggregation keeps buckets with a zero
   * document count and types with no documents are still listed.
   */
  public FacetResult findAllTypes() {
    return getFacetsInternal(ScopeQueryParameters.NULL, ProcessSchema.Process.type, true);
  }

  public FacetResult findAllNames(ScopeQueryParameters query) {
    return getFacetsInternal(query, ProcessSchema.Process.name, false);
  }

  public FacetResult findAllOwners(ScopeQueryParameters query) {
    return getFacetsInternal(query, AppSchema.App.owner, false);
  }

  public FacetResult findAllCauses(ScopeQueryParameters query) {
    return getFacetsInternal(query, AppSchema.App.failedCause, false);
  }

  public FacetResult findAllVersions(ScopeQueryParameters query) {
    return getFacetsInternal(query, AppSchema.App.version, false);
  }

  public FacetResult findAllTags(ScopeQueryParameters query) {
    return getFacetsInternal(query, AppSchema.App.tags, false);
  }

  public FacetResult getDurationStats(ScopeQueryParameters query) {
    return getStatsResultsInternal(query, ProcessSchema.Process.duration, false);
  }

  /**
   * Only the first counter from the collection's iterator is faceted; with no counters the
   * iterator's next() throws NoSuchElementException.
   */
  public FacetResult getCounterStats(ScopeQueryParameters query) {
    return getStatsResultsInternal(query, query.getCounters().iterator().next(), false);
  }

  /**
   * With no status filter all statuses are returned, zero-count ones included; with a filter only
   * buckets that have documents are returned.
   */
  public FacetResult getStatusStats(ScopeQueryParameters query) {
    return getStatsResultsInternal(query, ProcessSchema.Process.status, query.getStatus().isEmpty());
  }

  /**
   * Runs the overall facet and then one more facet per kind of the query's type, each with its own
   * search, attached under the kind's string form. For example, a type with three kinds costs four
   * facet searches, and each may add a level-ID multi-search first.
   */
  private FacetResult getStatsResultsInternal(ScopeQueryParameters query, String termName, boolean allTerms) {
    FacetResult result = getFacetsInternal(query, termName, allTerms);
    for (Enum kind : query.getType().kinds()) {
      ScopeQueryParameters kindQuery = new ScopeQueryParameters(query, kind);
      FacetResult kindResult = getFacetsInternal(kindQuery, termName, allTerms);
      result.addPartialResult(kind.toString(), kindResult);
    }
    return result;
  }

  /**
   * When a non-empty duration period is set, termName and allTerms are ignored and a period
   * histogram plus statistics on the period's duration field are requested instead of a terms
   * facet. The terms facet is capped at 10000 buckets. The search runs aggregations-only, so no
   * hits are fetched.
   */
  @SuppressWarnings("unchecked")
  private FacetResult getFacetsInternal(ScopeQueryParameters scopeQueryParameters, String termName, boolean allTerms) {
    Map<String, AbstractAggregationBuilder> aggBuilders = new HashMap<>();

    DurationPeriod durationPeriod = scopeQueryParameters.getDurationPeriod();
    if ((durationPeriod != null) && !durationPeriod.isEmpty()) {
      String durationName = durationPeriod.getDurationDef().getDurationField();
      aggBuilders
              .put("facet", QueryUtils.makePeriodHistogramAggregation("facet", durationName, durationPeriod));
      aggBuilders.put("stats", QueryUtils.makeStatisticalAggregation("stats", durationName));
    } else {
      TermsBuilder terms = QueryUtils.makeTermsAggregation("facet", termName).size(10000);
      if (allTerms) {
        terms.minDocCount(0);
      }
      aggBuilders.put("facet", terms);
    }

    Map<String, QueryResult> resultsMap = findAllInstances(scopeQueryParameters, aggBuilders, true);
    // The facet result sits under "facet", while the entries of the stats result are merged at the
    // top level of the same map.
    Map<String, Map<String, Object>> quickAndDirtyMap = Maps.newHashMap();

    if (resultsMap.get("facet") != null) {
      quickAndDirtyMap.put("facet", resultsMap.get("facet").getResult());
    }
    if (resultsMap.get("stats") != null) {
      quickAndDirtyMap.putAll(resultsMap.get("stats").getResult());
    }
    return new FacetResult<>(scopeQueryParameters, quickAndDirtyMap);
  }

  /**
   * Hits only, no aggregations; the returned result carries the query it was built from.
   */
  public QueryResult findAllInstances(ScopeQueryParameters query) {
    Map<String, QueryResult> resultMap = findAllInstances(query, null, false);
    QueryResult result = resultMap.get(DEFAULT_RESULT_NAME);
    result.setQuery(query);
    return result;
  }

  public Map<String, QueryResult> findAllInstances(ScopeQueryParameters query,
          Map<String, AbstractAggregationBuilder> aggs) {
    return findAllInstances(query, aggs, false);
  }

  /**
   * Builds one query per process level from the parameters, narrows the requested level's query by
   * IDs found at the other levels, then delegates to the search overload below.
   */
  public Map<String, QueryResult> findAllInstances(ScopeQueryParameters query,
          Map<String, AbstractAggregationBuilder> aggs, boolean aggregationsOnly) {

    ProcessType type = query.getType();
    String[] resultFields = query.getResultFields();

    final LinkedHashMap<String, Boolean> sortMap = query.getSortFieldsMap();
    final int from = query.getResultFrom();
    final int size = query.getResultSize();

    // create query objects for scope data
    Map<ProcessType, QueryBuilder> queryBuilders = ScopeQueryFactory.makeQueries(query);
    // True means documents may match any level query (OR); false means they must match every level
    // (AND).
    boolean orLevelIDs = query.getOrLevels();
    QueryBuilder baseQueryBuilder = queryBuilders.get(type);
    // Level resolution only happens when the requested type has its own query and at least one
    // other level has one too; otherwise the base query is used as built, and a null base query is
    // passed on as is.
    if ((baseQueryBuilder != null) && (queryBuilders.size() > 1)) {
      final Map<String, Set<String>> ids = resolveIDsFromLevelQueries(type, queryBuilders, orLevelIDs);
      List<FilterBuilder> filters = new ArrayList<>();
      List<QueryBuilder> queries = new ArrayList<>();
      for (Map.Entry<String, Set<String>> levelIDs : ids.entrySet()) {
        // An empty ID set under AND makes a match impossible, so an empty hits result is returned
        // without running the base search; under OR that level just adds nothing.
        if (levelIDs.getValue().isEmpty()) {
          if (orLevelIDs) {
            continue;
          } else {
            Map<String, QueryResult> emptyResult = new HashMap<>();
            emptyResult.put(DEFAULT_RESULT_NAME, new QueryResult<>());
            return emptyResult;
          }
        } else if (orLevelIDs) {
          // Under OR only levels whose type does not come before the requested type in enum order
          // add a clause: the same level matches by ID, others match by parent ID.
          if (type.compareTo(ProcessType.fromString(levelIDs.getKey())) <= 0) {
            queries.add(type.name().equals(levelIDs.getKey())
                    ? QueryUtils.makeIDsQuery(levelIDs.getKey(), levelIDs.getValue())
                    : QueryUtils.makeParentIDsQuery(levelIDs.getValue())
            );
          }
        } else {
          // Under AND the same level becomes an ID filter on the id field, and every other level
          // becomes a parent-ID filter; all of them must hold.
          filters.add(type.name().equals(levelIDs.getKey())
                  ? QueryUtils.makeIDsFilter(ProcessSchema.Process.id, levelIDs.getValue())
                  : QueryUtils.makeParentIDsFilter(levelIDs.getValue())
          );
        }
      }

      if (orLevelIDs) {
        if (!queries.isEmpty()) {
          BoolQueryBuilder levelQueries = QueryBuilders.boolQuery();
          for (QueryBuilder optQuery : queries) {
            levelQueries.should(optQuery);
          }
          // Unless the no-base flag is set, the base query part is one more should clause, so
          // documents matching the base alone also qualify.
          if (!query.getOrLevelNoBase()) {
            levelQueries.should(ScopeQueryFactory.makeQueryBuilderPart(query));
          }
          // The should clauses are joined with the parameters' filter part into the new base
          // query.
          baseQueryBuilder = ScopeQueryFactory.makeQuery(levelQueries, ScopeQueryFactory.makeFilterBuilderPart(query));
        } else {
          // No level produced IDs: with the no-base flag nothing can match, so an empty result is
          // returned; otherwise the original base query stays in use.
          if (query.getOrLevelNoBase()) {
            Map<String, QueryResult> emptyResult = new HashMap<>();
            emptyResult.put(DEFAULT_RESULT_NAME, new QueryResult<>());
            return emptyResult;
          } else {
            // here we have base query with no filters and it is already set
          }
        }
      } else {
        // All ID filters are ANDed as must filters around the original base query.
        baseQueryBuilder = QueryBuilders.filteredQuery(baseQueryBuilder,
                QueryUtils.mustFilter(Collections.EMPTY_LIST, filters.toArray(new FilterBuilder[0])));
      }
    }

    return findAllInstances(type, resultFields, baseQueryBuilder, aggs, sortMap, from, size, aggregationsOnly);
  }

  /**
   * Runs a single search on the type's time-based index alias. Hits come back ordered and keyed by
   * document id under DEFAULT_RESULT_NAME, and each aggregation result is keyed by its name.
   */
  public Map<String, QueryResult> findAllInstances(ProcessType scopeType, String[] finalResultFields,
          QueryBuilder baseQueryBuilder, Map<String, AbstractAggregationBuilder> aggregates,
          LinkedHashMap<String, Boolean> sortMap, int from, int size, boolean aggregationsResultsOnly) {

    // requested result fields MUST contain id always for references that now built in result as maps
    String[] queryRequestFields;
    // The id is added to the fetched source only for keying; finalResultFields still decides the
    // returned fields. For example, fields {name, status} are fetched as {name, status, id}.
    if (!Arrays.asList(finalResultFields).contains(ProcessSchema.Process.id)) {
      queryRequestFields = Arrays.copyOf(finalResultFields, finalResultFields.length + 1);
      queryRequestFields[queryRequestFields.length - 1] = ProcessSchema.Process.id;
    } else {
      queryRequestFields = finalResultFields;
    }

    String index = indexManager.getTimeBasedIndex(scopeType).getAlias();
    SearchRequestBuilder builder = getClient().prepareSearch(index)
            .setSearchType(SearchType.QUERY_THEN_FETCH)
            .setTypes(scopeType.name())
            .setQuery(baseQueryBuilder)
            .setFrom(from).setSize(size)
            .setFetchSource(queryRequestFields, null);

    if (aggregates != null) {
      for (AbstractAggregationBuilder agg : aggregates.values()) {
        builder.addAggregation(agg);
      }
      // Size zero suppresses hits; this applies only when aggregations were given.
      if (aggregationsResultsOnly) {
        builder.setSize(0);
      }
    }

    // Sorts are added in the map's insertion order, so the first entry is the primary sort; true
    // means ascending.
    if (sortMap.size() != 0) {
      for (Map.Entry<String, Boolean> entry : sortMap.entrySet()) {
        builder.addSort(entry.getKey(),
                entry.getValue() ? SortOrder.ASC : SortOrder.DESC);
      }
    }

    QuerySearch querySearch = new QuerySearch();
    querySearch.add(builder);
    Map<String, QueryResult> resultMap = new HashMap<>();
    MultiSearchResponse response = executeAction(querySearch);
    // The multi-search holds exactly one request, so the response at index 0 belongs to it.
    long totalHits = response.getResponses()[0].getResponse().getHits().getTotalHits();
    LinkedHashMap<String, Map<String, Object>> result
            = QueryUtils.makeOrderedMapObjectWith(response, ProcessSchema.Process.id, finalResultFields);

    resultMap.put(DEFAULT_RESULT_NAME, new QueryResult<>(ProcessType.getScopeMeta(scopeType), null, null, null, result, totalHits));
    resultMap.putAll(processAggregationsResponse(response.getResponses()[0].getResponse().getAggregations()));
    return resultMap;
  }

  /**
   * Searches every level other than the requested one in one multi-search and returns, per process
   * type name, the set of matching IDs; sets from several responses for the same key are unioned
   * under OR and intersected under AND.
   */
  private Map<String, Set<String>> resolveIDsFromLevelQueries(ProcessType scopeType,
          Map<ProcessType, QueryBuilder> queryBuilders, boolean orLevelIds) {

    QuerySearch querySearch = new QuerySearch();
    for (Map.Entry<ProcessType, QueryBuilder> typeQueryBuilder : queryBuilders.entrySet()) {
      ProcessType levelType = typeQueryBuilder.getKey();
      // Up to 100000 IDs are fetched per level; levels after the requested type in enum order
      // fetch no hits and contribute only through parent aggregations.
      if (!scopeType.equals(levelType)) {
        String index = indexManager.getTimeBasedIndex(levelType).getAlias();
        SearchRequestBuilder builder = getClient().prepareSearch(index)
                .setSearchType(SearchType.QUERY_THEN_FETCH)
                .setTypes(levelType.name())
                .setQuery(typeQueryBuilder.getValue())
                .setSize(100000)
                .setFetchSource(ProcessSchema.Process.id, null);

        if (levelType.compareTo(scopeType) > 0) {
          builder.setSize(0);
        }

        List<FilterAggregationBuilder> levelIDsAggregations = new ArrayList<>();
        ProcessType parent = levelType.getParent();
        // Walks the parent chain up to but not including cluster, adding a terms aggregation of
        // parent IDs for each ancestor that does not come after the requested type, inside a
        // nested aggregation on the parents path.
        while ((parent != null) && !(ProcessType.cluster.equals(parent))) {
          if (parent.compareTo(scopeType) <= 0) {
            levelIDsAggregations.add(AggregationBuilders.filter(parent.name() + "_type")
                    .filter(FilterBuilders.termFilter(ChildSchema.ProcessChild.parentsType.typeFull, parent.name()))
                    .subAggregation(AggregationBuilders.terms(parent.name())
                            .field(ChildSchema.ProcessChild.parentsType.idFull)
                            .size(0))
            );
          }
          parent = parent.getParent();
        }
        if (!levelIDsAggregations.isEmpty()) {
          NestedBuilder nestedParentsSubAggregation =  AggregationBuilders
                  .nested(ChildSchema.ProcessChild.parents).path(ChildSchema.ProcessChild.parents);
          for (FilterAggregationBuilder levelIDs : levelIDsAggregations) {
            nestedParentsSubAggregation.subAggregation(levelIDs);
          }
          builder.addAggregation(nestedParentsSubAggregation);
        }

        querySearch.add(builder);
      }
    }

    MultiSearchResponse response = executeAction(querySearch);
    Map<String, Set<String>> levelIDs = Maps.newHashMap();
    // Hits are keyed by the type of the first hit, so every hit of one response is taken as the
    // same level.
    for (MultiSearchResponse.Item responseItem : response.getResponses()) {
      Map itemMap = QueryUtils.makeOrderedMapForItem(null, responseItem, ProcessSchema.Process.id, "id");
      if (!itemMap.isEmpty()) {
        String key = responseItem.getResponse().getHits().getAt(0).getType();
        if (levelIDs.get(key) != null) {
          if (orLevelIds) {
            levelIDs.get(key).addAll(itemMap.keySet());
          } else {
            levelIDs.get(key).retainAll(itemMap.keySet());
          }
        } else {
          levelIDs.put (key, new TreeSet<>(itemMap.keySet()));
        }
      } else {
        // Under AND, a response with neither hits nor aggregations stores an empty set under the
        // app key, which makes findAllInstances return an empty result.
        if (! orLevelIds && responseItem.getResponse().getAggregations() == null) {
          levelIDs.put(ProcessType.app.name(), new TreeSet<>());
        }
      }
      // Parsed aggregation buckets are merged into the same map with the same union or
      // intersection rule.
      Map<String, Map<String, Map<String, Object>>> aggrRes = ESUtil.parseAggregations(responseItem.getResponse().getAggregations());
      for (String aggrKey : aggrRes.keySet()) {
        if (levelIDs.get(aggrKey) != null) {
          if (orLevelIds) {
            levelIDs.get(aggrKey).addAll(aggrRes.get(aggrKey).keySet());
          } else {
            levelIDs.get(aggrKey).retainAll(aggrRes.get(aggrKey).keySet());
          }
        } else {
          levelIDs.put(aggrKey, new TreeSet<>(aggrRes.get(aggrKey).keySet()));
        }
      }
    }
    return levelIDs;
  }

  /**
   * Wraps each parsed aggregation in its own QueryResult under the aggregation's name.
   */
  private Map<String, QueryResult> processAggregationsResponse(Aggregations aggregations) {

    Map<String, QueryResult> resultMap = Maps.newHashMap();
    Map<String, Map<String, Map<String, Object>>> collectMap = ESUtil.parseAggregations(aggregations);
    for (Map.Entry<String, Map<String, Map<String, Object>>> entry : collectMap.entrySet()) {
      QueryResult qr = new QueryResult<>(null, entry.getValue());
      resultMap.put(entry.getKey(), qr);
    }
    return resultMap;
  }

  /**
   * Queries the given type restricted to the parent IDs, fetching only the id field, and returns
   * the hit keys, which are document IDs.
   */
  public Set<String> findChildIDsFromParentIDs(ProcessType type, Collection<String> parentIds) {
    ScopeQueryParameters query = new ScopeQueryParameters(type, Collections.EMPTY_LIST,
            parentIds, new String[] {ProcessSchema.Process.id});
    query.getParams().add("include-null-status", "true");
    QueryResult qResult = findAllInstances(query);
    return qResult.getResult().keySet();
  }

  /**
   * Marks each listed app STOPPED with a finished time equal to the latest lastUpdateTime among
   * its step children, or the current time when no step reported one.
   */
  public void markAppsAsStopped(List<String> ids, String userId) {
    List<Map<String, Object>> updateDocs = new ArrayList<>();
    Map<String, Object> lastActivityResult = getAppsLastUpdateTime(ids);
    for (String appId : ids) {
      // The activity entry for an app is a map whose lastUpdateTime entry is itself a map holding
      // the Long value under the same key.
      Long mostRecentUpdateTime =
              (lastActivityResult.get(appId) != null) ?
                      (Long) ((Map<String, Object>) ((Map<String, Object>) lastActivityResult.get(appId))
                              .get(ProcessSchema.Process.lastUpdateTime)).get(ProcessSchema.Process.lastUpdateTime) : System.currentTimeMillis();
      Map<String, Object> updateDoc = new HashMap<>();
      updateDoc.put(ProcessSchema.Process.status, "STOPPED");
      updateDoc.put(ProcessSchema.Process.finishedTime, mostRecentUpdateTime);
      updateDoc.put(ProcessSchema.Process.id, appId);
      updateDoc.put(ProcessSchema.Process.type, ProcessType.app.name());
      updateDocs.add(updateDoc);
    }
    this.updateDocument(updateDocs, userId);
  }

  /**
   * Returns, per app ID, aggregated data for its step children: a steps-only search filtered by
   * the parent IDs, with a limit of zero hits.
   */
  public Map<String, Object> getAppsLastUpdateTime(List<String> ids) {
    MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<>();
    queryParams.add("type", ProcessType.step.name());
    queryParams.put("parent-id", ids);
    queryParams.add("limit", "0");
    ScopeQueryParameters query = new ScopeQueryParameters(queryParams);

    Map<String, AbstractAggregationBuilder> timeAggs = new HashMap<>();
    // Nested on parents, filtered to app-type parents, bucketed by parent ID with one bucket per
    // requested app, then reverse-nested back to the step documents to take the maximum
    // lastUpdateTime.
    timeAggs.put(ChildSchema.ProcessChild.parentsType.idFull,
            AggregationBuilders.nested(ChildSchema.ProcessChild.parents).path(ChildSchema.ProcessChild.parents)
                    .subAggregation(AggregationBuilders.filter("app_type")
                    .filter(FilterBuilders.termFilter(ChildSchema.ProcessChild.parentsType.typeFull, ProcessType.app.name()))
                    .subAggregation(AggregationBuilders
                    .terms(ProcessType.app.name())
                    .field(ChildSchema.ProcessChild.parentsType.idFull)
                    .size(ids.size())
                    .subAggregation(AggregationBuilders.reverseNested("apps")
                    .subAggregation(AggregationBuilders.max(ProcessSchema.Process.lastUpdateTime)
                    .field(ProcessSchema.Process.lastUpdateTime)))
                    )
            )
    );

    // The result is read under the app type name, which is the name of the terms aggregation, not
    // the map key used when registering the aggregation.
    return findAllInstances(query, timeAggs, true).get(ProcessType.app.name()).getResult();
  }

  /**
   * Builds one scripted update per document inside a single bulk request and throws
   * RuntimeException with the failure message when any item fails.
   */
  public void updateDocument(List<Map<String, Object>> updateValues, String userId) {
    DrivenLogger.LOG.warn("Updating document. User " + userId);
    // The warning is logged before this check, so it is emitted even for a blank user ID.
    if (StringUtils.isBlank(userId)) {
      throw new RuntimeException("UserId is required.");
    }

    Long now = System.currentTimeMillis();
    BulkRequestBuilder bulkRequestBuilder = client.prepareBulk();

    for (Map<String, Object> document : updateValues) {

      String type = null;
      String id = null;
      StringBuilder script = new StringBuilder();
      Map<String, Object> props = new HashMap<>();

      // Type and id only address the document; every other key becomes an assignment that reads
      // its value from the script parameters. For example, {status, finishedTime} yields
      // ctx._source.status=status;ctx._source.finishedTime=finishedTime; in map iteration order.
      for (Map.Entry<String, Object> entry : document.entrySet()) {
        if (ProcessSchema.Process.type.equals(entry.getKey())) {
          type = String.valueOf(entry.getValue());
        } else if (ProcessSchema.Process.id.equals(entry.getKey())) {
          id = String.valueOf(entry.getValue());
        } else {
          script.append("ctx._source.").append(entry.getKey()).append("=").append(entry.getKey()).append(";");
          props.put(entry.getKey(), entry.getValue());
        }
      }

      // create and add audit record
      List auditRecordList = new ArrayList();
      // A one-element list, so the script can append it to an existing modified list or set it as
      // the new list.
      Map auditRecord = new HashMap();
      auditRecordList.add(auditRecord);
      auditRecord.put(AppSchema.App.auditRecordType.modifiedDate, now);
      auditRecord.put(AppSchema.App.auditRecordType.modifiedBy, userId);
      auditRecord.put(AppSchema.App.auditRecordType.modifiedProperties, props);

      // Appends to modified when the field exists, otherwise creates it.
      script.append("if (ctx._source.containsKey(\"").append(AppSchema.App.modified).append("\") ) {")
              .append("ctx._source.").append(AppSchema.App.modified).append(" += ").append(AppSchema.App.modified)
              .append(" } else {")
              .append("ctx._source.").append(AppSchema.App.modified).append(" = ").append(AppSchema.App.modified)
              .append(" };");
      // The caller's map is changed here: it gains the modified entry and is passed whole as
      // script parameters.
      document.put(AppSchema.App.modified, auditRecordList );

      // Documents missing a type or an id are skipped with a warning and do not fail the bulk
      // request.
      if (!StringUtils.isBlank(type) && !StringUtils.isBlank(id)) {
        final String index;
        // if classic setup just update, else find index
        if (indexManager.isClassicSetup()) {
          index = indexAlias();
        } else {
          // With time-based indices the concrete index is found by search. findIndexForId returns
          // null if no document has the id, if interrupted or if execution fails.
          index = findIndexForId(ProcessType.valueOf(type), id);
        }
        if (index == null) {
          DrivenLogger.LOG.warn("Document update: No index found for ID " + id + ". Skipping it.");
          continue;
        }

        // Routing by ID must match the routing used when the document was indexed, or the update
        // may look on the wrong shard.
        final UpdateRequestBuilder updateRequestBuilder =
                getClient()
                        .prepareUpdate(index, type, id)
                        .setRouting(id)
                        .setScript(script.toString(), ScriptService.ScriptType.INLINE)
                        .setScriptParams(document);

        bulkRequestBuilder.add(updateRequestBuilder);
      } else {
        DrivenLogger.LOG.warn("Document update: One or more entries missing Type and(or) ID values. Skipping it.");
      }
    }

    // Refresh makes the updates visible to searches as soon as the bulk call returns.
    final BulkResponse bulkResponse = bulkRequestBuilder.setRefresh(true).execute().actionGet();
    if (bulkResponse.hasFailures()) {
      throw new RuntimeException(bulkResponse.buildFailureMessage());
    }
  }

  /**
   * Searches the app and slice indices for the id. Returns null when no document has it, when
   * interrupted or when execution fails.
   */
  public ProcessType getType(String id) {
    try {
      SearchResponse searchResponse = client.prepareSearch(indexManager.getTimeBasedIndex(ProcessType.app).getAlias(), indexManager.getTimeBasedIndex(ProcessType.slice).getAlias())
              .setQuery(QueryBuilders.termQuery("_id", id)).execute().get();
      if (searchResponse.getHits().getTotalHits() == 0) {
        return null;
      }
      // When the ID exists in both aliases, the type of the first hit decides.
      return ProcessType.fromString(searchResponse.getHits().getAt(0).getType());
    } catch (InterruptedException exception) {
      return null;
    } catch (ExecutionException exception) {
      return null;
    }
  }

  /**
   * Updates and gets need the concrete time-based index, not the alias, so the index is taken from
   * the first hit.
   */
  public String findIndexForId(ProcessType type, String id) {
    final String alias = indexManager.getTimeBasedIndex(type).getAlias();
    try {
      SearchResponse searchResponse = client.prepareSearch(alias).setQuery(QueryBuilders.termQuery("_id", id)).setTypes(type.toString()).execute().get();
      // Returns null if no document has this id.
      if (searchResponse.getHits().getTotalHits() == 0) {
        return null;
      }
      return searchResponse.getHits().getAt(0).getIndex();
    } catch (InterruptedException exception) {
      return null;
    } catch (ExecutionException exception) {
      return null;
    }
  }

  /**
   * Returns an empty map when no index holds the ID and null when the get reports the document
   * missing.
   */
  public Map getRawSourceMap(ProcessType type, String id) {
    String index = findIndexForId(type, id);

    // findIndexForId also returns null on interruption or execution failure, so those cases give
    // an empty map too.
    if (index == null) {
      return Collections.emptyMap();
    }

    GetResponse response = getClient().prepareGet().setIndex(index).setType(type.name()).setId(id).setRouting(id)
            .setTransformSource(true).execute().actionGet();
    if (!response.isExists()) {
      return null;
    }
    return response.getSourceAsMap();
  }
}
