/*
 * Serves admin-only JSON endpoints that turn request input into Elasticsearch searches and reshape
 * the results for detail graphs. The listing endpoint fetches app fields, can add teams, and then
 * fetches sparklines for the running apps. The timeline endpoint returns one process's phase
 * times. The slice-rate endpoint turns two per-minute histograms of slice start and finish times
 * into a running count per minute. Every endpoint uses the one search client built in the
 * constructor, and any exception is logged and answered with an empty 500 response.
 */
package driven.server.rest;

import com.google.inject.servlet.RequestScoped;

import driven.common.es.client.ESClientProvider;
import driven.common.es.client.core.ESSearchClient;
import driven.common.es.query.search.SearchQuery;
import driven.common.es.query.search.SearchQueryParser;
import driven.common.es.response.search.SearchResult;
import driven.common.util.MultivaluedHashMap;
import driven.management.entity.Team;
import driven.management.meta.ProcessType;
import driven.search.Search;
import driven.search.ast.BooleanOp;
import driven.search.ast.UnaryOp;
import driven.search.query.BooleanClauseBuilder;
import driven.search.query.LogicalOpBuilder;
import driven.search.query.RequestBuilder;
import driven.search.query.RootSearchBuilder;
import driven.search.query.SingleClauseBuilder;
import driven.server.DrivenSession;
import driven.server.interceptor.RequiresSession;
import driven.server.interceptor.SessionType;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

import static driven.common.util.logging.DrivenLogger.LOG;

/**
 * query handler for driven web sliceRates and other granular detail graphs
 */
@Path("granular")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@RequestScoped
public class GranularDataHandler {

    /**
     * Bound to the session user's name when it is built; every endpoint of this request-scoped
     * handler queries through it.
     */
    final ESSearchClient client;
    final DrivenSession session;

    /**
     * Width of the slice-rate window, counted back from the current time.
     */
    private static final int NUM_MINUTES_FOR_SLICES = 20;
    /**
     * One minute in milliseconds: both the histogram interval and the step between slice-rate
     * buckets, so the two line up.
     */
    private static final int MIN_TO_MILLIS = 60000;
    /**
     * Exclusive lower bound for startTime in the slice-rate filter.
     */
    private static final String ZERO_MILLIS = "0000000000000";

    @Inject
    public GranularDataHandler(ESClientProvider client, DrivenSession session) {
        this.client = new ESSearchClient(client, null, session.getUser().getName());
        this.session = session;
    }

    /**
     * fetches a list of all apps and their details
     */
    @POST
    @Path("/allAppsStatusDetails")
    @RequiresSession(SessionType.ADMIN)
    public Response getAllAppsStatusDetails(Map<String, Object> params) {
        // The body supplies "fields", an optional "fetchTeamNames" flag and the sparkline range
        // keys that querySparklineData reads. The reply holds "appFields", "sliceRates" and, when
        // asked for, "teams".
        try {
            // get app fields
            List<String> fields = (List<String>) params.get("fields");
            // The result is keyed by app id, and each value holds the requested fields.
            RequestBuilder fieldsBuilder = new RequestBuilder().fields(fields);
            fieldsBuilder.rootSearch("app");
            SearchQuery searchQuery = new SearchQuery(fieldsBuilder.build(), new SearchQueryParser());
            SearchResult result = client.runSearchQuery(searchQuery);
            Map<String, Object> resp = new HashMap<>();
            resp.put("appFields", result.getResult());
            // check if we need teams
            Boolean fetchTeamNames = (Boolean) params.get("fetchTeamNames");
            // A missing flag counts as false, so the reply then has no "teams" key.
            if (fetchTeamNames != null && fetchTeamNames) {
                Set<String> appIds = result.getResult().keySet();
                MultivaluedHashMap<String, Team> teams = client.getTeamsByAppIds(appIds);
                resp.put("teams", teams);
            }
            // get running apps (for sparklines)
            RequestBuilder runningAppsBuilder = new RequestBuilder().fields("id");
            // A second search for only the ids of apps whose status is "running"; these apps get
            // sparklines, even if they are not the apps listed above.
            runningAppsBuilder.rootSearch("app").addTerm("status", "running");
            SearchQuery runningAppsQuery = new SearchQuery(runningAppsBuilder.build(), new SearchQueryParser());
            SearchResult runningApps = client.runSearchQuery(runningAppsQuery);
            // set up to query for sparklines
            params.put("parentIds", runningApps.getResult().keySet());
            // The request map is changed in place: "parentIds" is replaced with the running app
            // ids just before querySparklineData reads it, along with the caller's parentType and
            // sparkline range.
            Map<String, Object> sliceRates = querySparklineData(params);
            resp.put("sliceRates", sliceRates);

            return Response.ok(resp).build();
        } catch (Exception exception) {
            LOG.error("error listing all app status details", exception);
            return Response.serverError().build();
        }
    }

    /**
     * fetches a mapping between app id and team names
     */
    @POST
    @Path("/teamsForAppIds")
    @RequiresSession(SessionType.ADMIN)
    public Response getTeamsForAppIds(Map<String, Object> params) {
        try {
            // The body's "appIds" entry must be a JSON array; a value of another type fails the
            // cast and ends in the 500 path.
            Collection<String> appIds = (Collection<String>) params.get("appIds");
            MultivaluedHashMap<String, Team> teams = client.getTeamsByAppIds(appIds);
            return Response.ok(teams).build();
        } catch (Exception exception) {
            LOG.error("error fetching teams for app ids", exception);
            return Response.serverError().build();
        }
    }

    /**
     * fetches sparkline data for an arbitrary grouping of applications and attempts
     */
    @POST
    @Path("/sparklineFor")
    @RequiresSession(SessionType.ADMIN)
    public Response getSparkLineData(Map<String, Object> params) {
        try {
            // Unlike the listing endpoint, the caller chooses "parentIds" here, so any group of
            // processes can be graphed.
            Map<String, Object> sparklineData = querySparklineData(params);
            return Response.ok(sparklineData).build();
        } catch (Exception exception) {
            LOG.error("error fetching sparkline data", exception);
            return Response.serverError().build();
        }
    }

    /**
     * Reads the parent type, parent ids and the sparklineFrom, sparklineTo and sparklineBucketNum
     * strings from the map and passes them unchanged to the client. A missing key reaches the
     * client as null.
     */
    private Map<String, Object> querySparklineData(Map<String, Object> params) {
        String parentTypeStr = (String) params.get("parentType");
        ProcessType parentType = ProcessType.fromString(parentTypeStr);
        // An unrecognised type falls back to app, so the listing endpoint works without sending a
        // parentType.
        if (parentType == ProcessType.undefined) {
            parentType = ProcessType.app;
        }
        Collection<String> parentIds = (Collection<String>) params.get("parentIds");
        String from = (String) params.get("sparklineFrom");
        String to = (String) params.get("sparklineTo");
        String bucketNum = (String) params.get("sparklineBucketNum");
        return client.getSparklineData(parentIds, parentType, from, to, bucketNum);
    }

    /**
     * given some id, fetch a timeline for it
     */
    @GET
    @Path("/{processType}/{id}/timeline")
    @RequiresSession(SessionType.ADMIN)
    public Response getTimelineFor(@PathParam("processType") String processType, @PathParam("id") String id) {
        // Both path values are checked before they reach the query builder; a rejected value gets
        // an empty 500, not a 4xx.
        if (!validateProcessType(processType)) return Response.serverError().build();
        if (!validateId(id)) return Response.serverError().build();
        try {
            // Only the five lifecycle timestamps are asked for; these form the timeline.
            RequestBuilder builder = new RequestBuilder().fields("submitTime", "pendingTime", "startTime", "runTime", "finishedTime");
            builder.rootSearch(processType).addTerm("id", id);
            SearchQuery searchQuery = new SearchQuery(builder.build(), new SearchQueryParser());
            SearchResult result = client.runSearchQuery(searchQuery);
            // Results are keyed by document id, so the entry for id holds the fields. With no
            // match the response carries a null entity.
            Map<String, Object> timeline = (Map<String, Object>) result.getResult().get(id);
            return Response.ok(timeline).build();
        } catch (Exception exception) {
            LOG.error("error fetching timeline for id " + id, exception);
            return Response.serverError().build();
        }
    }

    /**
     * given some id, fetch a slice rate graph for it
     */
    @GET
    @Path("/{processType}/{id}/sliceRate")
    @RequiresSession(SessionType.ADMIN)
    public Response getSliceRateFor(@PathParam("processType") String processType, @PathParam("id") String id) {
        if (!validateProcessType(processType)) return Response.serverError().build();
        if (!validateId(id)) return Response.serverError().build();
        try {
            //fetch elasticsearch and scope to just slice docs for this process
            RequestBuilder builder = new RequestBuilder().fields("startTime", "finishedTime");
            // Two one-minute histograms, one over startTime and one over finishedTime. Their
            // bucket keys are the minute-aligned millisecond timestamps that getCount looks up
            // below.
            builder.aggregation("startTime", "histogram").addParam("field", "startTime").addParam("interval", MIN_TO_MILLIS);
            builder.aggregation("finishedTime", "histogram").addParam("field", "finishedTime").addParam("interval", MIN_TO_MILLIS);
            // Searches slice documents, limited to those related to the process of the given type
            // and id.
            RootSearchBuilder rootBuilder = builder.rootSearch("slice");
            rootBuilder.relationFilter(processType).addTerm("id", id);

            //scope the histogram to just the last X minutes worth of docs
            Calendar cal = Calendar.getInstance();
            // to is now and from is now minus NUM_MINUTES_FOR_SLICES.
            long to = cal.getTimeInMillis();
            cal.add(Calendar.MINUTE, -NUM_MINUTES_FOR_SLICES);
            long from = cal.getTimeInMillis();

            // Filter is (status running OR finishedTime after from) AND startTime above
            // ZERO_MILLIS, so slices that finished before the window are left out.
            SingleClauseBuilder status = new SingleClauseBuilder("status").addValue("running");
            SingleClauseBuilder finishedTimeClause = new SingleClauseBuilder("finishedTime").addValue(from, UnaryOp.GREATER);
            LogicalOpBuilder orTest = new BooleanClauseBuilder(status, finishedTimeClause, BooleanOp.OR);
            SingleClauseBuilder startTimeClause = new SingleClauseBuilder("startTime").addValue(ZERO_MILLIS, UnaryOp.GREATER);
            LogicalOpBuilder logicalOp = new BooleanClauseBuilder(orTest, startTimeClause, BooleanOp.AND);
            rootBuilder.setLogicalOp(logicalOp);
            SearchQuery searchQuery = new SearchQuery(builder.build(), new SearchQueryParser());
            SearchResult result = client.runSearchQuery(searchQuery);

            // collect histograms
            Map<String, Map<String, Object>> aggMap = result.getResult();
            // Both histograms must be in the result; a missing one gives a null map and ends in
            // the 500 path.
            Map<String, Object> startTimes = aggMap.get("startTime");
            Map<String, Object> finishedTimes = aggMap.get("finishedTime");
            // create the timeline
            from -= from % MIN_TO_MILLIS;
            // The line above rounds from down to a minute boundary so its key matches the
            // histogram buckets. For example, 1,200,030 becomes 1,200,000. The first bucket then
            // seeds the count with every slice that started at or before from.
            long firstBucketValue = 0;
            // The break assumes the keys come in ascending order. With starts {60000:2, 1200000:1,
            // 1260000:3} and from 1200000, the seed is 3, and the loop stops at 1260000.
            for (String startTime : startTimes.keySet()) {
                long startTimeVal = Long.valueOf(startTime);
                if (startTimeVal > from) {
                    break;
                }
                firstBucketValue += getCount(startTimes, startTime);
            }
            // Insertion order keeps the buckets in time order in the JSON reply.
            Map<String, Long> sliceRates = new LinkedHashMap<>();
            sliceRates.put(String.valueOf(from), firstBucketValue);
            long prevBucketKey = from;
            // Each minute's count is the previous minute's count, plus slices started this minute,
            // minus slices finished in the previous minute. Continuing the example with finishes
            // {1200000:1}, bucket 1260000 gets 3 + 3 - 1 = 5. There is one bucket per minute up to
            // now.
            for (long bucketKey = from + MIN_TO_MILLIS; bucketKey <= to; bucketKey += MIN_TO_MILLIS) {
                String bucketKeyString = String.valueOf(bucketKey);
                String prevBucketKeyString = String.valueOf(prevBucketKey);
                long prevFinished = getCount(finishedTimes, prevBucketKeyString);
                long nowStarted = getCount(startTimes, bucketKeyString);
                long prevCount = sliceRates.get(prevBucketKeyString);
                sliceRates.put(bucketKeyString, prevCount + nowStarted - prevFinished);
                prevBucketKey = bucketKey;
            }

            return Response.ok(sliceRates).build();
        } catch (Exception exception) {
            LOG.error("error fetching slice rates for id " + id, exception);
            return Response.serverError().build();
        }
    }

    /**
     * Accepts only letters and digits (commons-lang isAlphanumeric, false for null), so ids with
     * other characters are rejected before they reach a query term.
     */
    private boolean validateId(@PathParam("id") String id) {
        if (!StringUtils.isAlphanumeric(id)) {
            LOG.error("invalid id", id);
            return false;
        }
        return true;
    }

    /**
     * Only names in the process-level set are accepted; the value is used as a search root or
     * relation name.
     */
    private boolean validateProcessType(@PathParam("processType") String processType) {
        if (!Search.ProcessLevels.getProcessLevelSet().contains(processType)) {
            LOG.error("invalid process type", processType);
            return false;
        }
        return true;
    }

    /**
     * A minute with no documents has no bucket, so it counts as 0. Otherwise the bucket's "count"
     * value is unboxed to long.
     */
    private static long getCount(Map<String, Object> histogram, String timestamp) {
        Map<String, Object> entry = (Map<String, Object>) histogram.get(timestamp);
        if (entry != null) {
            return (long) entry.get("count");
        }
        return 0;
    }
}
