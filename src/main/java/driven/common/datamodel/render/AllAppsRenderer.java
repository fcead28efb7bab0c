/*
 * Builds the response map for an all-apps listing from a scope client. It checks the team
 * selection, copies the "app."-prefixed request parameters into their own map, works out the date
 * window and, in the normal mode, loads status-time bucket data for it. It then runs the main app
 * list query with optional frequency aggregations and adds teams, sparkline rates, visibility and
 * flow counts to each app. doExecute drives every step and closes the client in its finally block,
 * so the helpers use the client only during that call. checkDateRangeStart and
 * resolvePageDateBoundaries compute the window that loadBucketsData and the main query use.
 */
package driven.common.datamodel.render;

import driven.DrivenException;
import driven.common.datamodel.render.analytic.RuntimeStatsIntervalAnalytic;
import driven.common.datamodel.render.analytic.StatusTimeIntervalAnalytic;
import driven.common.datamodel.render.analytic.TimeIntervalBucketer;
import driven.common.es.client.core.ESScopeClient;
import driven.common.es.query.Query;
import driven.common.es.query.QueryUtils;
import driven.common.es.query.ScopeQuery;
import driven.common.es.query.scope.ScopeQueryParameters;
import driven.common.es.response.query.QueryResult;
import driven.common.util.MultivaluedHashMap;
import driven.management.entity.Team;
import driven.management.meta.ProcessType;
import driven.management.schema.AppSchema;
import driven.management.schema.ProcessSchema;
import driven.management.scope.AppMeta;
import driven.management.util.VersionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.joda.time.MutableDateTime;

/**
 * Renderer subclass that reads the request from the inherited params map and user settings from
 * the inherited context.
 */
public class AllAppsRenderer extends Renderer
{

    protected AllAppsRenderer( RenderContext context, MultivaluedMap<String, String> params )
    {
        super( context, params );
    }

    /**
     * Returns a map of result sections such as "apps", "teams" and the bucket keys. The finally
     * block closes the client on every path, including early returns and exceptions, so the client
     * cannot be used again after this call.
     */
    @Override
    public Map<String, Object> doExecute( ESScopeClient client )
    {
        try
        {
            // The entity filter is built only from the team selection below, so a caller-supplied
            // value is refused with an exception rather than silently replaced.
            if ( params.containsKey( "app.entity" ) )
                throw new DrivenException( "invalid query - entity cannot be specified from api" );

            Map<String, Object> finalResults = new HashMap<>();

            final List<String> entities = new ArrayList<>();
            final List<String> excludeEntities = new ArrayList<>();
            final List<Map<String, Object>> filterTeamEntries = new ArrayList<>();

            // processTeamSelection fills the three lists as output arguments; a false result means
            // nothing can match, so the placeholder result is returned without querying apps.
            if ( !processTeamSelection( client, entities, excludeEntities, filterTeamEntries ) )
                return makeEmptyResult( client );

            finalResults.put( "teams", filterTeamEntries );

            MultivaluedMap<String, String> appParams = new MultivaluedHashMap<>();
            // Only "app."-prefixed keys are copied, with the prefix stripped, so "app.since"
            // becomes "since"; keys such as "apps_since", "export" and the "st_" keys are read
            // from params directly.
            for ( Map.Entry<String, List<String>> entry : params.entrySet() )
            {
                if ( entry.getKey().startsWith( "app." ) )
                    appParams.put( entry.getKey().substring( "app.".length() ), entry.getValue() );
            }


            // A missing "since" means epoch zero and a missing "till" means now; an inverted range
            // yields the empty result.
            MutableDateTime dateRangeStart = StringUtils.isNotBlank( appParams.getFirst( "since" ) ) ?
                QueryUtils.getSinceOrTillDate( appParams.getFirst( "since" ) ).toMutableDateTime() : new MutableDateTime( 0 );
            MutableDateTime dateRangeEnd = StringUtils.isNotBlank( appParams.getFirst( "till" ) ) ?
                QueryUtils.getSinceOrTillDate( appParams.getFirst( "till" ) ).toMutableDateTime() : new MutableDateTime();
            if ( dateRangeEnd.isBefore( dateRangeStart ) )
                return makeEmptyResult( client );

            //
            // when sorting by Last Update Time, also sort by Pending Time in the same direction
            //
            if ( appParams.get( "sort" ) != null && ( appParams.getFirst( "sort" ) ).contains(ProcessSchema.Process.lastUpdateTime) )
            {
                String value = ( appParams.getFirst( "sort" ) ).indexOf(ProcessSchema.Process.lastUpdateTime) > 0 ?
                        ( appParams.getFirst( "sort" ) ).charAt( 0 ) + ProcessSchema.Process.pendingTime :
                    ProcessSchema.Process.pendingTime;
                appParams.add( "sort", value );
            }

            // These overwrite any entity keys, so the app query is limited by team selection
            // alone.
            appParams.put( "entity", entities );
            appParams.put( "not-entity", excludeEntities );

            // The two flow counts are not fields the app query returns: they are removed from the
            // field list here and filled in near the end from a flow status count lookup.
            boolean needFlowStatusCounts = false;
            if ( appParams.get( "fields" ) != null && ( appParams.get( "fields" ).contains( "countActiveFlows" ) || appParams.get( "fields" ).contains( "countFailedFlows" ) ) )
            {
                needFlowStatusCounts = true;
                appParams.get( "fields" ).remove( "countActiveFlows" );
                appParams.get( "fields" ).remove( "countFailedFlows" );
            }

            // A non-null error array ends the request at once, with only the teams and the errors
            // in the result.
            String[] textSearchErrors = handleAppTextSearch( ProcessType.app, appParams );
            if ( textSearchErrors != null )
            {
                finalResults.put( "textSearchErrors", textSearchErrors );
                return finalResults;
            }

            // The apps window is read from the unprefixed keys as raw milliseconds; Long.valueOf
            // throws on a non-numeric value.
            Long apps_since = StringUtils.isNotBlank( params.getFirst( "apps_since" ) ) ? Long.valueOf( params.getFirst( "apps_since" ) ) : null;
            Long apps_till = StringUtils.isNotBlank( params.getFirst( "apps_till" ) ) ? Long.valueOf( params.getFirst( "apps_till" ) ) : null;

            // There are three modes: export drops paging to return every match,
            // "frequency_fields_only" sets a limit of 0 so only aggregations come back, and the
            // default mode also loads buckets.
            boolean export = params.containsKey( "export" );
            if ( export )
            {
                appParams.remove( "limit" );
                appParams.remove( "from" );
            }
            else if ( params.containsKey( "frequency_fields_only" ) )
            {
                appParams.putSingle( "limit", "0" );
                appParams.remove( "from" );
            }
            else
            {
                // when only the apps table is requested for a given range, buckets are not loaded
                if ( !params.containsKey( "table_apps_only" ) || apps_since == null || apps_till == null )
                {
                    // checkDateRangeStart may also move dateRangeStart itself back to just before
                    // the earliest pending time, and that moved value feeds the before/after flags
                    // below.
                    MutableDateTime adjustedRangeStart = checkDateRangeStart( appParams, dateRangeStart, dateRangeEnd, client );
                    appParams.putSingle( "since", "" + adjustedRangeStart.getMillis() );

                    // Paging needs all four "st_" values; if any one is blank, the window comes
                    // from the request or from the bucketer instead.
                    boolean paging =
                            StringUtils.isNotBlank( params.getFirst( "st_paging_to" ) ) &&
                            StringUtils.isNotBlank( params.getFirst( "st_current_start" ) ) &&
                            StringUtils.isNotBlank( params.getFirst( "st_current_end" ) ) &&
                            StringUtils.isNotBlank( params.getFirst( "st_selection_size" ) );

                    if( paging )
                    {
                        // Both holders are output arguments; their initial value of now is always
                        // overwritten.
                        final MutableDateTime selectionStartHolder = new MutableDateTime();
                        final MutableDateTime selectionEndHolder = new MutableDateTime();
                        resolvePageDateBoundaries( selectionStartHolder, selectionEndHolder, dateRangeStart, dateRangeEnd );
                        apps_since = selectionStartHolder.getMillis();
                        apps_till = selectionEndHolder.getMillis();
                    }
                    else if ( apps_since == null || apps_till == null )
                    {
                        // separate query to get the total number of apps
                        long timezoneOffset = context.getUserTimezoneOffsetMS() != null? context.getUserTimezoneOffsetMS() : 0;
                        MultivaluedMap<String, String> appBucketsParams = new MultivaluedHashMap<>();
                        // A copy is made so the changes to since, till, limit and sort stay off
                        // the main query parameters.
                        appBucketsParams.putAll( appParams );
                        TimeIntervalBucketer bucketer =
                                new TimeIntervalBucketer( appBucketsParams, timezoneOffset, context.getWeekStartsOnDay(), TimeIntervalBucketer.BUCKET_INTERVALS,
                                        params.containsKey( "st_buckets_num" ) ? Integer.valueOf( params.getFirst( "st_buckets_num" ) ) : 100 );
                        apps_since = bucketer.getBucketsSince();
                        apps_till = bucketer.getBucketsTill();
                        appBucketsParams.putSingle( "since", "" + apps_since );
                        appBucketsParams.putSingle( "till", "" + apps_till );
                        // A limit of 0 with no from or sort keeps only the total size, which is
                        // all this query needs.
                        appBucketsParams.putSingle( "limit", "0" );
                        appBucketsParams.remove( "from" );
                        appBucketsParams.remove( "sort" );

                        ScopeQueryParameters theScopeQuery = handleAppDateRange( appBucketsParams );

                        QueryResult result = ScopeQuery.executeListQueryFromQueryParams( client, theScopeQuery );

                        finalResults.put( "app_total", result.getTotalSize() );
                    }

                    // These narrow the main query to the selected window, whether it came from
                    // paging, the bucketer or the request.
                    appParams.putSingle( "since", "" + apps_since );
                    appParams.putSingle( "till", "" + apps_till );

                    // The flags report whether the full range goes past the window on each side,
                    // so older or newer pages exist.
                    loadBucketsData( appParams, dateRangeStart.isBefore( apps_since ), dateRangeEnd.isAfter( apps_till ), finalResults, client );
                }
                else
                {
                    // Tells the caller that no bucket data was loaded for this table-only request.
                    finalResults.put( "skip_buckets", true );
                }

                // Both ends are non-null here, since every branch above sets or requires them.
                Map<String, Object> bucketSummary = new HashMap<>();
                bucketSummary.put( "start", apps_since );
                bucketSummary.put( "end", apps_till );

                finalResults.put( "current_bucket", bucketSummary );
            }

            // An export with an explicit window returns only the apps in that window rather than
            // the whole range.
            if ( export && apps_since != null && apps_till != null )
            {
                // limit the export to the given apps range
                appParams.putSingle( "since", "" + apps_since );
                appParams.putSingle( "till", "" + apps_till );
            }

            // These fields are requested because later steps read them from each app, such as the
            // version check, the last-update lookup and the finalize step.
            addAdditionalQueryFields( appParams, Arrays.asList( AppSchema.App.pluginVersion, AppSchema.App.drivenOriginalSource, AppSchema.App.modified, ProcessSchema.Process.finishedTime, ProcessSchema.Process.lastUpdateTime ) );

            ScopeQueryParameters queryParams;
            // The date-range handling runs only when at least one bound is set; in the default
            // mode "since" is always set by this point.
            if ( ! StringUtils.isNotBlank( appParams.getFirst( "since" ) ) && ! StringUtils.isNotBlank( appParams.getFirst( "till" ) ) )
                queryParams = new ScopeQueryParameters( appParams );
            else
                queryParams = handleAppDateRange( appParams );


            // Frequency aggregations are built only when fields are named and the request is
            // neither table-only nor an export.
            List<String> freqFieldsList = params.get( "frequencyFields" );
            Map<String, AbstractAggregationBuilder> filterFieldsAggs = freqFieldsList != null && !params.containsKey( "table_apps_only" ) && ! params.containsKey( "export" ) ?
                    createFieldsAggs( freqFieldsList, (params.containsKey( "freq_no_no_tags" )), client ) :
                    null;

            Map<String, QueryResult> resultsMap = ScopeQuery.executeListQueryFromQueryParamsWithAggregates( client, queryParams, filterFieldsAggs );

            // The list hits sit under this fixed key, and every other entry is an aggregation
            // result, which is why a size above 1 signals frequency values.
            QueryResult<Query, AppMeta> appsQueryResult = resultsMap.get( "*DEFAULT_RESULT*" );

            if ( resultsMap.size() > 1 )
            {
                Map<String, Object> filterFieldsResults = handleFrequencyValues( resultsMap, freqFieldsList );
                // The combined "team,status" values carry team identifiers, which are replaced
                // here with team names.
                if ( filterFieldsResults.containsKey( "team,status" ) )
                    resolveTeamNamesForTeamStatusFreqResult( filterFieldsResults, client );

                finalResults.put( "frequencyFieldsValues", filterFieldsResults );
            }

            Set<String> resultAppIds = appsQueryResult.getResult().keySet();

            if ( export )
            {
                // An export gets only a list of team names on each app, and only when the "team"
                // field was asked for.
                if ( appParams.containsKey( "fields" ) && appParams.get( "fields" ).contains( "team" ) )
                {
                    Map<String, List<Map<String, Object>>> appTeams = getTeamsByAppIDs( resultAppIds, filterTeamEntries, client );
                    for ( Map.Entry<String, Map<String, Object>> appResultObj : appsQueryResult.getResult().entrySet() )
                    {
                        if ( appTeams.get( appResultObj.getKey() ) != null )
                        {
                            List<String> teams = new ArrayList<>();
                            for ( Map<String, Object> team : appTeams.get( appResultObj.getKey() ) )
                                teams.add( (String) team.get( "name" ) );
                            appResultObj.getValue().put( "team", teams );
                        }
                    }
                }
            }
            else
            {
                // Outside export, the full team entries for each app id go into the result, and
                // the visibility check below uses them too.
                Map<String, List<Map<String, Object>>> appTeams = getTeamsByAppIDs( resultAppIds, filterTeamEntries, client );
                finalResults.put( "appTeams", appTeams );

                // sparkline graphs
                Map<String, Object> sparklineData = SparklineData.loadSparklineData( appsQueryResult.getResult().values(), ProcessType.app, params.getFirst( "sparklineFrom" ), params.getFirst( "sparklineTo" ), params.getFirst( "sparklineBucketNum" ), client );
                finalResults.put( "sliceRates", sparklineData );

                // Changes the app entries in place, before they are finalized.
                resolveLastUpdateTimesForRunningApps( client, appsQueryResult );

                for ( Map<String, Object> appResultObj : appsQueryResult.getResult().values() )
                {
                    AppMeta app = new AppMeta( appResultObj );
                    VersionUtil.setIsObsoletePluginData( app );

                    appResultObj.put( ProcessSchema.Process.name, truncateStringProperty( (String) appResultObj.get( ProcessSchema.Process.name ) ) );

                    // set true/false for appDetailsAccess depending on user team membership in app teams
                    boolean isAppVisible = !context.isAppAccessTeamControlled() || context.getUser().getIsAdmin();
                    if ( !isAppVisible && appTeams.get( appResultObj.get( ProcessSchema.Process.id ) ) != null )
                        for ( Map<String, Object> appTeam : appTeams.get( appResultObj.get( ProcessSchema.Process.id ) ) )
                            if ( context.getUserTeamIds().contains( appTeam.get( ProcessSchema.Process.id ) ) || Boolean.TRUE.equals( appTeam.get( "appVisibility" ) ) || ( appTeam.get( "appVisibility" ) == null && context.getAppsVisibilityDefault() ) )
                            {
                                isAppVisible = true;
                                break; // for appTeam
                            }

                    appResultObj.put( "appDetailsAccess", isAppVisible );
                }
            }
            // The apps end up under the "result" key of the "apps" section, which the flow-count
            // step below reads back.
            finalizeListQuery( "apps", appsQueryResult, finalResults, new HashSet<String>(), new HashSet<>( Arrays.asList( driven.management.schema.AppSchema.App.modified ) ) );

            if ( needFlowStatusCounts )
            {
                // The counts are keyed by parent app id; apps with no entry are left without the
                // two count keys.
                Map<String,Map<String, Number>> statusCountsByParentIds = getStatusCountsByParents( client, ProcessType.flow, appsQueryResult.getKeys(), ProcessType.app, true );
                for ( Map<String, Object> app : ( (Map<String, Collection<Map<String, Object>>>) finalResults.get( "apps" ) ).get( "result" ) )
                {
                    if ( statusCountsByParentIds.get( app.get( ProcessSchema.Process.id ) ) != null )
                    {
                        app.put( "countActiveFlows", statusCountsByParentIds.get( app.get( ProcessSchema.Process.id ) ).get( "countActive" ) );
                        app.put( "countFailedFlows", statusCountsByParentIds.get( app.get( ProcessSchema.Process.id ) ).get( "countFailed" ) );
                    }

                }
            }
            return finalResults;
        }
        finally
        {
            client.close();
        }
    }

    /**
     * Placeholder result for the cases with no possible matches, with a teams list that holds only
     * Team.EMPTY and a total of zero.
     */
    private Map<String, Object> makeEmptyResult( ESScopeClient client )
    {
        Map<String, Object> finalResults = new HashMap<>();
        addEmptyListResult( "apps", finalResults );

        finalResults.put( "teams", makeResultTeamsList( client, Collections.singletonList( Team.EMPTY ) ) );
        finalResults.put( "frequencyFieldsValues", new HashMap<>() );
        finalResults.put( "app_rates", new HashMap<>() );
        finalResults.put( "app_total", 0 );
        finalResults.put( "current_bucket", new HashMap<>() );

        return finalResults;
    }

    /**
     * Steps the current selection one selection size in the paging direction and writes the new
     * bounds into the two holders, limited to the overall range. "prev" and "next" take one step;
     * any other value, such as "first" or "last", keeps stepping until the window reaches an edge
     * of the range.
     */
    public void resolvePageDateBoundaries( MutableDateTime subRangeSince, MutableDateTime subRangeTill, MutableDateTime dateRangeStart, MutableDateTime dateRangeEnd )
    {
        // A non-numeric size is looked up by name in the bucket intervals; a numeric one is taken
        // as milliseconds.
        final Long sizeMillis = !StringUtils.isNumeric( params.getFirst( "st_selection_size" ) ) ?
                TimeIntervalBucketer.BUCKET_INTERVALS.get( params.getFirst( "st_selection_size" ) ) :
                Long.valueOf( params.getFirst( "st_selection_size" ) );

        MutableDateTime start = new MutableDateTime( Long.valueOf( params.getFirst( "st_current_start" ) ) );
        MutableDateTime end = new MutableDateTime( Long.valueOf( params.getFirst( "st_current_end" ) ) );
        // Adding 1 makes the end exclusive, so a full one-hour selection from 0 to 3599999 gives a
        // width of exactly 3600000.
        end.add( 1 );

        // a current selection that is not a whole interval and starts at or before the range start
        // is replaced by the interval ending at its end
        if ( ( TimeIntervalBucketer.isMonthBasedInterval( params.getFirst( "st_selection_size" ) ) && start.getMillisOfDay() != 0 ) ||
                ( !TimeIntervalBucketer.isMonthBasedInterval( params.getFirst( "st_selection_size" ) ) && end.getMillis() - start.getMillis() < sizeMillis ) )
        {
            // Example with a one-hour size: a partial selection from 1000 to 1799999 at the range
            // start gets end 1800000 - 3600000 = -1800000. Start then becomes the same object,
            // which is fine only because the loop makes end a new object before using it. One
            // "next" step then gives 1800000 to 5399999, so the next page starts where the partial
            // one ended.
            if ( start.getMillis() <= dateRangeStart.getMillis() )
            {
                if( TimeIntervalBucketer.isMonthBasedInterval( params.getFirst( "st_selection_size" ) ) )
                    end.addMonths( -TimeIntervalBucketer.getMonthsCount( params.getFirst( "st_selection_size" ) ) );
                else
                    end.add( -sizeMillis );

                start = end;
            }
        }

        String pagingTo = params.getFirst( "st_paging_to" );
        // "prev" and "first" move backward; every other value, including "next" and "last", moves
        // forward.
        int direction = !"prev".equals( pagingTo ) && !"first".equals( pagingTo ) ? 1 : -1;

        // The do-while always takes at least one step.
        do
        {
            if( TimeIntervalBucketer.isMonthBasedInterval( params.getFirst( "st_selection_size" ) ) )
            {
                start.addMonths( direction * TimeIntervalBucketer.getMonthsCount( params.getFirst( "st_selection_size" ) ) );
                end = new MutableDateTime( start.getMillis() );
                end.addMonths( TimeIntervalBucketer.getMonthsCount( params.getFirst( "st_selection_size" ) ) );
                end.add( -1 );
            }
            else
            {
                start.add( direction * sizeMillis );
                end = new MutableDateTime( start.getMillis() );
                end.add( sizeMillis - 1 );
            }

        } while ( !"prev".equals( pagingTo ) && !"next".equals( pagingTo ) && start.isAfter( dateRangeStart ) && end.isBefore( dateRangeEnd ) );

        // Both bounds are limited to the range, so an overshoot on the last step lands on the
        // range edge.
        subRangeSince.setMillis( ( start.isBefore( dateRangeStart ) ? dateRangeStart : start.isAfter( dateRangeEnd ) ? dateRangeEnd : start ).getMillis() );
        subRangeTill.setMillis( ( end.isAfter( dateRangeEnd ) ? dateRangeEnd : end.isBefore( dateRangeStart ) ? dateRangeStart : end ).getMillis() );
    }

    /**
     * A start that is blank or "0" is replaced with one millisecond before the earliest pending
     * time among matching apps, by changing the passed object. The result is then held to at most
     * 240 months before the range end, and a new object is returned in that case.
     */
    public MutableDateTime checkDateRangeStart( MultivaluedMap<String, String> appParams, MutableDateTime dateRangeStart, MutableDateTime dateRangeEnd, ESScopeClient client )
    {
        if ( StringUtils.isBlank( appParams.getFirst( "since" ) ) || "0".equals( appParams.getFirst( "since" ) ) )
        {
            // use the minimum pending time, if any, as the start of the date range

            MultivaluedMap<String, String> minPendingTimeParams = new MultivaluedHashMap<>();
            minPendingTimeParams.putAll( appParams );
            // Paging keys are dropped so the minimum covers every matching app, not just one page.
            minPendingTimeParams.remove( "limit" );
            minPendingTimeParams.remove( "from" );

            ScopeQueryParameters queryParams;
            if ( ! StringUtils.isNotBlank( minPendingTimeParams.getFirst( "since" ) ) && ! StringUtils.isNotBlank( minPendingTimeParams.getFirst( "till" ) ) )
                queryParams = new ScopeQueryParameters( minPendingTimeParams );
            else
                queryParams = handleAppDateRange( minPendingTimeParams );


            Map<String, AbstractAggregationBuilder> minPendingTime = new HashMap<>();

            minPendingTime.put( ProcessSchema.Process.pendingTime, AggregationBuilders.min( ProcessSchema.Process.pendingTime ).field( ProcessSchema.Process.pendingTime ) );

            // When the map holds more than the list result, the minimum sits under the pendingTime
            // key.
            Map<String, QueryResult> resultsMap = client.findAllInstances( queryParams, minPendingTime, true );
            if ( resultsMap.size() > 1 )
            {
                Map<String, Map<String, Object>> minP = resultsMap.get( ProcessSchema.Process.pendingTime ).getResult();
                Number min = (Number)minP.get( ProcessSchema.Process.pendingTime ).get( ProcessSchema.Process.pendingTime );
                // The start moves only when a real minimum comes back; null and Long.MAX_VALUE
                // leave the start as it was.
                if ( min != null && min.longValue() != Long.MAX_VALUE )
                    dateRangeStart.setMillis( min.longValue() - 1 );
            }
        }

        // Working on a copy keeps dateRangeEnd itself unchanged.
        MutableDateTime forcedLimit = dateRangeEnd.toMutableDateTime();
        forcedLimit.addMonths( -240 );

        if ( dateRangeStart.isBefore( forcedLimit ) )
            dateRangeStart = forcedLimit;

        return dateRangeStart;
    }

    /**
     * Runs a list query over the current window with the fields the status-time analytic needs,
     * then buckets the returned apps. It writes the buckets under "status_time_intervals" together
     * with the bucket sizes and the before/after flags.
     */
    protected void loadBucketsData( final MultivaluedMap<String, String> appParams, final boolean bucketsBefore, final boolean bucketsAfter, final Map<String, Object> finalResults, ESScopeClient client )
    {
        // A missing user timezone offset counts as zero.
        long timezoneOffset = getNumberOrDefault( context.getUserTimezoneOffsetMS(), 0L ).longValue();

        MultivaluedMap<String, String> statusTimeParams = new MultivaluedHashMap<>();
        statusTimeParams.putAll( appParams );
        // Paging and sort are removed so that every app in the window goes into the buckets.
        statusTimeParams.remove( "from" );
        statusTimeParams.remove( "sort" );
        statusTimeParams.remove( "limit" );

        // for the suggested status time bucket size
        if ( params.containsKey( "st_bucket_size" ) )
            statusTimeParams.add( "bucket_size", params.getFirst( "st_bucket_size" ) );

        // These fields are added so every returned app carries what the analytic reads when it
        // fills the buckets.
        String[] requiredAnalyticFields = RuntimeStatsIntervalAnalytic.resolveStatusTimeScopeResultFields();
        addAdditionalQueryFields( statusTimeParams, Arrays.asList( requiredAnalyticFields ) );

        ScopeQueryParameters theScopeQuery = handleAppDateRange( statusTimeParams );
        QueryResult<Query, AppMeta> result = ScopeQuery.executeListQueryFromQueryParams( client, theScopeQuery );

        StatusTimeIntervalAnalytic analytic =
                new StatusTimeIntervalAnalytic( statusTimeParams, timezoneOffset, context.getWeekStartsOnDay(), TimeIntervalBucketer.BUCKET_INTERVALS,
                        params.containsKey( "st_buckets_num" ) ? Integer.valueOf( params.getFirst( "st_buckets_num" ) ) : 100 );

        analytic.populateBuckets( result.getResult().values() );

        QueryResult bucketsQueryResult = (QueryResult)analytic.getResult();
        finalizeListQuery( "status_time_intervals", bucketsQueryResult, finalResults );

        // The effective size may differ from the suggested one; the supported sizes list what a
        // caller can choose from.
        finalResults.put( "st_eff_bucket_size", analytic.getEffectiveBucketSize() );
        finalResults.put( "st_bucket_sizes", analytic.getSupportedBucketSizes( false ) );

        finalResults.put( "st_has_before", bucketsBefore );
        finalResults.put( "st_has_after", bucketsAfter );

    }

}
