/*
 * Builds the response for a runtime-metrics view over a time interval in three stages that share
 * one mutable query-parameter map. First it resolves the team selection and runs a bucketed
 * analytic over all matching apps to produce buckets, summary stats and optional frequency
 * aggregations. It then picks the current bucket, either from the request or the most recent one,
 * and `loadAppRuns` collects the runs overlapping that bucket plus earlier historical runs.
 * Finally it lists the apps inside the bucket, with per-app visibility flags, optional flow status
 * counts and sparklines. Because `queryParams` is overwritten between stages (fields, since, till,
 * sort), the order of these steps matters.
 */
package driven.common.datamodel.render;

import driven.DrivenException;
import driven.common.datamodel.render.analytic.RuntimeStatsIntervalAnalytic;
import driven.common.es.client.core.ESScopeClient;
import driven.common.es.query.QueryUtils;
import driven.common.es.query.ScopeQuery;
import driven.common.es.query.scope.ScopeQueryParameters;
import driven.common.es.response.Result;
import driven.common.es.response.query.QueryResult;
import driven.common.util.MultivaluedHashMap;
import driven.management.meta.ProcessType;
import driven.management.schema.AppSchema;
import driven.management.schema.ProcessSchema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.joda.time.Instant;

/**
 * Reads runtime metrics for the specified period.
 */
public class RuntimeStatsIntervalRenderer extends AllAppsRenderer {
    /**
     * Extra run fields appended to the requested fields in `loadAppRuns`, so the run lists carry
     * durations, statuses and the timing fields and their pairings.
     */
    String[] app_run_fields = new String[] {  ProcessSchema.Process.duration, ProcessSchema.Process.id, ProcessSchema.Process.name, ProcessSchema.Process.type,
    							ProcessSchema.Process.status, AppSchema.App.pluginVersion, ProcessSchema.Process.pendingTime, ProcessSchema.Process.runTime,
    							ProcessSchema.Process.submitTime, ProcessSchema.Process.startTime, ProcessSchema.Process.finishedTime,
    							ProcessSchema.Process.pendingTimeFinishedTime, ProcessSchema.Process.pendingTimeRunTime, ProcessSchema.Process.pendingTimeStartTime,
    							ProcessSchema.Process.pendingTimeSubmitTime, ProcessSchema.Process.runTimeFinishedTime,
    							ProcessSchema.Process.startTimeFinishedTime, ProcessSchema.Process.startTimeRunTime, ProcessSchema.Process.startTimeSubmitTime,
    							ProcessSchema.Process.submitTimeFinishedTime, ProcessSchema.Process.submitTimeRunTime
    };
    
    protected RuntimeStatsIntervalRenderer(RenderContext context, MultivaluedMap<String, String> params) {
        super(context, params);
    }

    @Override
    public Map<String,Object> doExecute(driven.common.es.client.core.ESScopeClient client) {
        // Entity filters come only from the team selection, which fills `entities` and is written
        // to `queryParams` further down, so a caller-supplied entity filter is rejected outright.
        if (params.containsKey("app.entity")) {
            throw new DrivenException("invalid query - entity cannot be specified from api");
        }

        Map<String,Object> finalResults = new HashMap<String,Object>();

        List<Map<String,Object>> filterTeamEntries = new ArrayList<Map<String,Object>>();
        List<String> entities = new ArrayList<String>();
        List<String> excludeEntities = new ArrayList<String>();
        // `processTeamSelection` fills the entity, exclusion and team lists in place; a false
        // return ends the request with the empty-result shape.
        if (!processTeamSelection(client, entities, excludeEntities, filterTeamEntries))
            return makeEmptyResult();
        finalResults.put("teams", filterTeamEntries);

        // A sort on `lastUpdateTime` is mapped to `pendingTime`. If the field name is preceded by
        // one character, for example a direction sign, that first character is kept in front of
        // `pendingTime`. The new value is appended, so the original sort stays first in the list.
        if (params.get("sort") != null && ((String)params.getFirst("sort")).contains(ProcessSchema.Process.lastUpdateTime)) {
            String value = ((String)params.getFirst("sort")).indexOf(ProcessSchema.Process.lastUpdateTime) > 0
                                ? ((String)params.getFirst("sort")).charAt(0) + ProcessSchema.Process.pendingTime : ProcessSchema.Process.pendingTime;
            params.add("sort", value);
        }
        boolean needFlowStatusCounts = false;

        // These two counts are not stored fields, so they are removed from the requested fields
        // here and filled in per app after the list query, from flow status counts.
        if (params.get("fields") != null && (((List)params.get("fields")).contains("countActiveFlows") || ((List)params.get("fields")).contains("countFailedFlows"))) {
            needFlowStatusCounts = true;
            ((List)params.get("fields")).remove("countActiveFlows");
            ((List)params.get("fields")).remove("countFailedFlows");
        }

        // filter out unneeded query parameters
        MultivaluedHashMap<String, String> queryParams = new MultivaluedHashMap<String, String>();
        // Paging, sorting and projection parameters are left out here because the bucket query
        // sets its own. They are re-applied from `params` only for the final app list query.
        for (Map.Entry<String, List<String>> entry : params.entrySet()) {
            if (!entry.getKey().equals("from") && !entry.getKey().equals("sort") && !entry.getKey().equals("fields") && !entry.getKey().equals("limit"))
                queryParams.put(entry.getKey(), entry.getValue());
        }

        // an inverted date range yields an empty result
        Instant dateFilterRangeStart = StringUtils.isNotBlank(queryParams.getFirst("since")) ?
                QueryUtils.getSinceOrTillDate(queryParams.getFirst("since")) : new Instant(0L);
        // With no `till` the range ends now; with no `since` it starts at epoch 0, so an open
        // range is never inverted.
        Instant dateFilterRangeEnd =  StringUtils.isNotBlank(queryParams.getFirst("till")) ?
                QueryUtils.getSinceOrTillDate(queryParams.getFirst("till")) : Instant.now();

        if (dateFilterRangeEnd.isBefore(dateFilterRangeStart))
            return makeEmptyResult();

        // Entity filters and the `pendingTime` sort apply to every later query built from
        // `queryParams`.
        queryParams.put("entity", entities);
        queryParams.put("not-entity", excludeEntities);
        queryParams.putSingle("sort", ProcessSchema.Process.pendingTime);

        // On text-search errors the response carries only the teams and the error strings, with no
        // buckets or apps.
        String[] textSearchErrors = handleAppTextSearch(ProcessType.app, queryParams);
        if (textSearchErrors != null) {
            finalResults.put("textSearchErrors", textSearchErrors);
            return finalResults;
        }

        // we need all apps with their runtime metrics to process buckets
        String[] requiredAnalyticFields = RuntimeStatsIntervalAnalytic.resolveScopeResultFields();
        queryParams.addAll("fields", Arrays.asList(requiredAnalyticFields));

        // check if buckets info have been provided with the request
        Long apps_since = StringUtils.isNotBlank((String)params.getFirst("apps_since")) ? Long.valueOf((String)params.getFirst("apps_since")) : null;
        // `Long.valueOf` throws on a non-numeric value, so a malformed bucket bound fails the
        // request rather than being ignored.
        Long apps_till = StringUtils.isNotBlank((String)params.getFirst("apps_till")) ? Long.valueOf((String)params.getFirst("apps_till")) : null;

        // in case of viewing bucket the table with all apps, no need to load buckets summary
        if (!params.containsKey("skip_buckets") && !params.containsKey("table_apps_only") || apps_since == null || apps_till == null) {
            // Since && binds tighter than ||, buckets are loaded when neither `skip_buckets` nor
            // `table_apps_only` is present, or whenever either bucket bound is missing. That way a
            // table-only request without a bucket still gets one chosen below.
            ScopeQueryParameters theScopeQuery =
                    (StringUtils.isNotBlank(queryParams.getFirst("since")) || StringUtils.isNotBlank(queryParams.getFirst("till"))) ?
                            AllAppsRenderer.handleAppDateRange(queryParams) :
                            new ScopeQueryParameters(queryParams);

    		List<String> freqFieldsList = (List<String>)params.get("frequencyFields");
    		// Frequency aggregations are built only when frequency fields are requested and the
    		// request is neither table-only nor an export; otherwise null means a plain list
    		// query.
    		Map<String, AbstractAggregationBuilder> filterFieldsAggs = (freqFieldsList != null && !params.containsKey("table_apps_only") && !params.containsKey("export")) ?
                    createFieldsAggs(freqFieldsList, params.containsKey("freq_no_no_tags"), client) : null;
    		Map<String, QueryResult> resultsMap = ScopeQuery.executeListQueryFromQueryParamsWithAggregates(client, theScopeQuery, filterFieldsAggs);
    	    // The list result sits under this fixed key, and any other entries are aggregation
    	    // results; that is why a map size above one signals frequency values.
    	    QueryResult result = resultsMap.get("*DEFAULT_RESULT*");

            if (resultsMap.size() > 1) {
                Map<String, Object> filterFieldsResults = handleFrequencyValues(resultsMap, freqFieldsList);
                // For the combined team and status frequency, team ids are resolved to team names
                // before the values are returned.
                if (filterFieldsResults.containsKey("team,status"))
                    resolveTeamNamesForTeamStatusFreqResult(filterFieldsResults, client);

                finalResults.put("frequencyFieldsValues", filterFieldsResults);
            }
            finalResults.put("app_total", result.getTotalSize());

            // A missing user timezone offset falls back to 0, so bucket boundaries are then
            // computed in UTC.
            long timezoneOffset = context.getUserTimezoneOffsetMS() != null ? context.getUserTimezoneOffsetMS() : 0;
            if (params.containsKey("bucket_size"))
            	queryParams.add("bucket_size", params.getFirst("bucket_size"));
            if (params.containsKey("page_num"))
                queryParams.add("page_num", params.getFirst("page_num"));
            // Bucket size and page number reach the analytic only through `queryParams`, so they
            // must be added before this constructor runs.
            RuntimeStatsIntervalAnalytic analytic = new RuntimeStatsIntervalAnalytic(queryParams, result, timezoneOffset, context.getWeekStartsOnDay());
            Result result1 = analytic.execute();
            finalResults.put("buckets", result1.getResult().values());
            finalResults.put("summary", analytic.getSummaryStats());
            finalResults.put("bucket_sizes", analytic.getSupportedBucketSizes());
            finalResults.put("limit_bucket_size", analytic.getBaseInterval());
            finalResults.put("eff_bucket_size", analytic.getEffectiveBucketSize());
            finalResults.put("page_num", analytic.getPageNum());
            finalResults.put("hasMorePages", analytic.hasMorePages());

            finalResults.put("metrics", analytic.getMetrics());

            // if no explicit bucket has been specified in query parameters, use most recent bucket as default
            if ((apps_since == null || apps_till == null) && !result1.getResult().keySet().isEmpty()) {
                SortedSet<String> buckets = new TreeSet<String>(result1.getResult().keySet());
                @SuppressWarnings("unchecked")
				Map<String,Object> mostRecentBucket = !buckets.isEmpty() ? (Map<String, Object>) result1.getResult().get(buckets.last()) : new HashMap<String,Object>();

                // The chosen bucket's `start` and `end` become the current bucket and drive both
                // the runs query and the app table below.
                apps_since = (Long) mostRecentBucket.get("start");
                apps_till = (Long) mostRecentBucket.get("end");
            }
        } else {
            // Tells the client that the bucket summary was not computed because an explicit bucket
            // and a skip flag were given.
            finalResults.put("skip_buckets", true);
        }

        // put current bucket details to response properties
        Map<String, Object> bucketSummary = new HashMap<String, Object>();
        // `start` and `end` stay null when no bucket was given and none was produced.
        bucketSummary.put("start", apps_since);
        bucketSummary.put("end", apps_till);
        finalResults.put("current_bucket", bucketSummary);

        if (!params.containsKey("table_apps_only")) {
            // check if number of historical buckets to load has been provided with the request
            long histBucketsNum = !StringUtils.isBlank(params.getFirst("runs_hist_buckets_num")) ? Long.valueOf(params.getFirst("runs_hist_buckets_num")) : 0;

            // loadAppRuns takes primitive longs, so it is called only when apps_since and apps_till
            // are non-null; they are null if the bucket query produced no buckets and none were
            // passed in the request.
            if (apps_since != null && apps_till != null)
                loadAppRuns(finalResults, client, queryParams, apps_since, apps_till, histBucketsNum);
        } else {
            // Marks that only the app table was built, so no run lists are present.
            finalResults.put("table_apps_only", true);
        }

        // `sliceRate` is not a stored field; it is removed from the requested fields and served
        // from sparkline data after the app list is finalized.
        boolean loadSliceRates = false;
        if (params.containsKey("fields")) {
            if (((List)params.get("fields")).contains("sliceRate")) {
                loadSliceRates = true;
                ((List)params.get("fields")).remove("sliceRate");
            }
            // This replaces the analytic fields and the run fields added earlier, so the app list
            // returns only what the caller asked for, minus the computed fields removed above.
            queryParams.put("fields", params.get("fields"));
        }
        addAdditionalQueryFields(queryParams, Arrays.asList(new String[]{ AppSchema.App.modified, ProcessSchema.Process.finishedTime, ProcessSchema.Process.lastUpdateTime }));
        if (params.containsKey("from"))
            queryParams.put("from", params.get("from"));
        // When no limit is requested, the app table is paged 25 rows at a time.
        queryParams.putSingle("limit", params.containsKey("limit") ? params.getFirst("limit") : "25");
        if (params.containsKey("sort"))
            queryParams.put("sort", params.get("sort"));
        // The app table is restricted to the current bucket; without a bucket it is empty.
        if (apps_since == null || apps_till == null) {
            addEmptyListResult("apps", finalResults);
            return finalResults;
        }
        // These bounds overwrite the extended `since` that `loadAppRuns` wrote, restricting the
        // app list to the current bucket itself.
        queryParams.putSingle("since", "" + apps_since);
        queryParams.putSingle("till", "" + apps_till);

        ScopeQueryParameters theScopeQuery = AllAppsRenderer.handleAppDateRange(queryParams);
        QueryResult<?, ?> result = ScopeQuery.executeListQueryFromQueryParams(client, theScopeQuery);

        // Team entries are grouped per app id and returned as well as used for the visibility
        // check below.
        Map<String,List<Map<String,Object>>> appTeams = getTeamsByAppIDs(result.getResult().keySet(), filterTeamEntries, client);
        finalResults.put("appTeams", appTeams);
        for (Map<String, Object> appResultObj : result.getResult().values()) {
            // Without team-controlled access, or for an admin, every app is visible. Otherwise an
            // app becomes visible if one of its teams is the user's, marks `appVisibility` true,
            // or has no `appVisibility` while the default visibility is on.
            boolean isAppVisible = !context.isAppAccessTeamControlled() || context.getUser().getIsAdmin();
            // An app that belongs to no team has no entry in appTeams and stays hidden.
            if (!isAppVisible && appTeams.get(appResultObj.get(ProcessSchema.Process.id)) != null) {
                for (Map<String, Object> appTeam : appTeams.get(appResultObj.get(ProcessSchema.Process.id))) {
                    if (context.getUserTeamIds().contains(appTeam.get(ProcessSchema.Process.id)) || Boolean.TRUE.equals(appTeam.get("appVisibility")) ||
                            (appTeam.get("appVisibility") == null && context.getAppsVisibilityDefault())) {
                        isAppVisible = true;
                        break;
                    }
                }
            }
            appResultObj.put("appDetailsAccess", isAppVisible);
        }

        // Done before finalizing so running apps carry a resolved last update time in the returned
        // rows.
        resolveLastUpdateTimesForRunningApps(client, result);

        // The finalized list is stored under `apps` as a map whose `result` entry is read back by
        // the flow-count step below.
        finalizeListQuery( "apps", result, finalResults, new HashSet<String>(),
                new HashSet(Collections.singletonList(AppSchema.App.modified)));

        if (needFlowStatusCounts) {
            // Counts are keyed by app id; apps with no flows get no count entries rather than
            // zeros.
            Map<String, Map<String, Number>> statusCountsByParentIds = getStatusCountsByParents(client, ProcessType.flow,
                    result.getKeys(), ProcessType.app, true);
            for (Map<String,Object> app : (Collection<Map<String,Object>>) ((Map<String,Object>) finalResults.get("apps")).get("result")) {
                if (statusCountsByParentIds.get(app.get(ProcessSchema.Process.id)) != null) {
                    app.put("countActiveFlows", statusCountsByParentIds.get(app.get(ProcessSchema.Process.id)).get("countActive"));
                    app.put("countFailedFlows", statusCountsByParentIds.get(app.get(ProcessSchema.Process.id)).get("countFailed"));
                }
            }
        }

        if (loadSliceRates) {
            // The sparkline range and bucket count come straight from the request and are passed
            // on as strings.
            Map<String, Object> sparklineData = SparklineData.loadSparklineData(
                    result.getResult().values(), ProcessType.app,
                    (String) params.getFirst("sparklineFrom"), (String) params.getFirst("sparklineTo"),
                    (String) params.getFirst("sparklineBucketNum"), client);
            finalResults.put("sliceRates", sparklineData);
        }

        return finalResults;
    }

    @SuppressWarnings("unchecked")
	private void loadAppRuns(Map<String, Object> finalResults, driven.common.es.client.core.ESScopeClient client,
			MultivaluedHashMap<String, String> queryParams, long apps_since, long apps_till, long histBucketsNum) {
		// historical runs span a range calculated as multiple bucket period prior to bucket start
        long histRunsSince = apps_since - histBucketsNum * (apps_till - apps_since);
        if (StringUtils.isNotBlank(queryParams.getFirst("since"))) {
            // if user specified a start date for this query, no need to load historical runs prior to that start date
            long sinceWholeRange = QueryUtils.getSinceOrTillDate((String) params.getFirst("since")).getMillis();
            // The history start is clamped to the request's own `since`. With `since` 9500, the
            // 8800 above becomes 9500.
            histRunsSince = histRunsSince < sinceWholeRange ? sinceWholeRange : histRunsSince;
        }

        // Appended to the analytic fields already present, so each run row carries both sets.
        queryParams.addAll("fields", Arrays.asList(app_run_fields));
        queryParams.putSingle("since", String.valueOf(histRunsSince));
        queryParams.putSingle("till", String.valueOf(apps_till));

        ScopeQueryParameters theScopeQuery = AllAppsRenderer.handleAppDateRange(queryParams);

        Collection<Map<String,Object>> bucketRuns = new ArrayList<Map<String,Object>>();
        Collection<Map<String,Object>> histBucketRuns = new ArrayList<Map<String,Object>>();

        Result result = ScopeQuery.executeListQueryFromQueryParams(client, theScopeQuery);
        // Missing start or finish times count as 0. A run can land in both lists.
        for (Map<String,Object> appRun : result.getResultOrderedFlat().values()) {
            long startTime = getNumberOrDefault(appRun.get(ProcessSchema.Process.startTime), 0L).longValue();
            long finishedTime = getNumberOrDefault(appRun.get(ProcessSchema.Process.finishedTime), 0L).longValue();

            // History is collected only when the window really extends before the bucket; runs
            // that started before the bucket start are kept to draw their earlier parts.
            if (histRunsSince != apps_since && startTime < apps_since)  // apps that finished or still running but have started outside of bucket range - for representing early parts of runs graphically
                histBucketRuns.add(appRun);

            // A finish time of 0 means still running. Such runs, and those finishing after the
            // bucket start, overlap the bucket. Runs starting after the bucket end are already
            // excluded by the query's `till`.
            if (finishedTime == 0 || finishedTime > apps_since) // apps that are slices belong to the range
                bucketRuns.add(appRun);
        }
        // Stats cover only runs overlapping the bucket, bounded by the bucket start and end.
        finalResults.put("bucket_runs_stats", RuntimeStatsIntervalAnalytic.getStatsMap(bucketRuns, apps_since, apps_till));
        finalResults.put("bucket_runs", bucketRuns);

        finalResults.put("hist_bucket_runs", histBucketRuns);
    }

    @SuppressWarnings("unchecked")
	private Map<String,Object> makeEmptyResult() {
        Map<String,Object> finalResults = new HashMap<String,Object>();
        finalResults.put("skip_buckets", true);
        finalResults.put("table_apps_only", true);
        finalResults.put("metrics", new HashMap<String,Object>());

        addEmptyListResult("apps", finalResults);
        addEmptyListResult("buckets", finalResults);
        addEmptyListResult("bucket_runs", finalResults);
        addEmptyListResult("hist_bucket_runs", finalResults);
        finalResults.put("summary", new HashMap<String,Object>());
        addEmptyListResult("buckets_options", finalResults);
        finalResults.put("current_bucket", new HashMap<String,Object>());
        finalResults.put("bucket_runs_stats", new HashMap<String,Object>());

        return finalResults;
    }
}
