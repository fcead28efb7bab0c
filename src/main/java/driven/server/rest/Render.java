/*
 * Serves the "render" REST endpoints, which turn request parameters into Elasticsearch-backed JSON
 * or tab-separated exports of apps, runtime stats, flows and field metadata. Each render handler
 * builds a RenderContext from the session's user, teams and debug flags, the visibility config and
 * server properties, then asks it for a Renderer built from the shared params field and executes
 * that against the scoped client. GET handlers use the query parameters captured at construction.
 * POST overloads first replace params with the converted JSON body and then call the matching GET
 * handler. Result maps become 200, 400, 404, 401/403 or 500 responses, and two extra endpoints
 * query bindings directly for histogram and team-count data.
 */
package driven.server.rest;

import com.google.common.collect.Maps;
import com.google.inject.servlet.RequestScoped;

import driven.DrivenException;
import driven.common.DrivenProps;
import driven.common.datamodel.render.AppVisibilityAccessException;
import driven.common.datamodel.render.RenderContext;
import driven.common.datamodel.render.RenderType;
import driven.common.datamodel.render.Renderer;
import driven.common.es.ESUtil;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.core.ESScopeClient;
import driven.common.es.client.entity.BindingClient;
import driven.common.util.IDUtil;
import driven.common.util.MultivaluedHashMap;
import driven.server.DrivenSession;
import driven.server.interceptor.RequiresSession;
import driven.server.interceptor.SessionType;
import driven.server.util.VisibilityConfigProvider;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogram;
import org.elasticsearch.search.aggregations.bucket.terms.StringTerms;

import static driven.common.util.logging.DrivenLogger.LOG;

/**
 * Guice creates one instance per HTTP request here, so the mutable params field and the session
 * belong to a single request only.
 */
@Path("render")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@RequestScoped
public class Render
{
    /**
     * Not final because each POST overload replaces it with the request body before delegating,
     * and handlers read it at the moment they build their Renderer.
     */
    MultivaluedMap<String, String> params;
    final DrivenSession session;
    /**
     * Wraps the injected provider for render execution; the histogram and team-count endpoints
     * reach the raw provider again through getESClientProvider.
     */
    final ESScopeClient client;
    final VisibilityConfigProvider visibilityConfigProvider;
    final DrivenProps drivenProps;

    @Inject
    public Render( DrivenSession session,
                   ESClientProvider client,
                   @Context UriInfo uriInfo,
                   VisibilityConfigProvider visibilityConfigProvider, DrivenProps drivenProps )
    {
        this.session = session;
        this.client = new ESScopeClient( client );

        // Query parameters are captured even for POST requests, where the body-driven overloads
        // later overwrite them.
        params = uriInfo.getQueryParameters();

        this.visibilityConfigProvider = visibilityConfigProvider;

        // Rejecting these keys in the constructor means no handler runs for such a query string;
        // request bodies never pass through here, so convertToMultivaluedMap repeats the same
        // check.
        if( params.containsKey( "entity" ) || params.containsKey( "teams" ) )
            throw new DrivenException( "invalid query - 'entity' and 'teams' parameters not supported" );

        this.drivenProps = drivenProps;
    }

    @GET
    @Path("/all_apps")
    @RequiresSession(SessionType.USER)
    public Response getAllApps()
    {
        try
        {
            // Every render handler builds its context with this same argument list, changing only
            // the RenderType. The threshold is boxed with Long.valueOf for the constructor.
            RenderContext context = new RenderContext( RenderType.all_apps,
                    session.getUser(),
                    session.getTeams(),
                    visibilityConfigProvider.get(),
                    Long.valueOf( drivenProps.getFlowRenderSliceSampleThreshold() ),
                    session.getDebugFlags(),
                    drivenProps.getAppsDiscoverabilityDefault(),
                    drivenProps.getAppsDiscoverabilityTeamConfigEnabled(),
                    drivenProps.getAppsVisibilityDefault(),
                    drivenProps.getAppsVisibilityTeamConfigEnabled(),
                    session.getUserTimeZoneOffsetMillis(),
                    drivenProps.getWeekStartsOnDay() );
            // makeRenderer reads params, so any change to params, such as the export flag in the
            // TSV handlers, has to happen before this call.
            Renderer render = context.makeRenderer( params );

            Map<String, Object> result = render.execute( client );

            // A "textSearchErrors" entry counts as bad user input: the client gets 400 with that
            // value as the body instead of the rendered data.
            if( result.containsKey( "textSearchErrors" ) )
            {
                return invalidRequest( result.get( "textSearchErrors" ) );
            }

            return Response.ok( result ).build();
        }
        catch( Exception exception )
        {
            LOG.error( "error listing entity apps", exception );
        }
        // Reached only after the try block threw; any exception is logged and answered with an
        // empty 500.
        return Response.serverError().build();
    }

    @GET
    @Path("/tsv_all_apps")
    @RequiresSession(SessionType.USER)
    @Produces("text/tab-separated-values")
    public Response getTSVApps()
    {
        try
        {
            RenderContext context = new RenderContext( RenderType.all_apps,
                    session.getUser(),
                    session.getTeams(),
                    visibilityConfigProvider.get(),
                    Long.valueOf( drivenProps.getFlowRenderSliceSampleThreshold() ),
                    session.getDebugFlags(),
                    drivenProps.getAppsDiscoverabilityDefault(),
                    drivenProps.getAppsDiscoverabilityTeamConfigEnabled(),
                    drivenProps.getAppsVisibilityDefault(),
                    drivenProps.getAppsVisibilityTeamConfigEnabled(),
                    session.getUserTimeZoneOffsetMillis(),
                    drivenProps.getWeekStartsOnDay() );
            // Marks the request as an export by adding the "export" key with a null value. This
            // mutates the shared params map, so it must precede makeRenderer below.
            params.putSingle( "export", null );
            Renderer render = context.makeRenderer( params );

            Map<String, Object> result = render.execute( client );

            String filename = "export.tsv";
            // The TSV body is the nested "result" entry under "apps". If "apps" is absent the cast
            // chain throws, which the catch turns into a 500; textSearchErrors is not checked on
            // this path.
            return Response.ok( ( (Map<String, Object>) result.get( "apps" ) ).get( "result" ) ).
                    header( "Content-Disposition", "attachment;filename=" + filename ).
                    build();
        }
        catch( Exception exception )
        {
            LOG.error( "error listing entity apps", exception );
        }
        return Response.serverError().build();
    }

    @GET
    @Path("/runtime_stats")
    @RequiresSession(SessionType.USER)
    public Response getRuntimeStats()
    {
        try
        {
            RenderContext context = new RenderContext( RenderType.runtime_stats,
                    session.getUser(),
                    session.getTeams(),
                    visibilityConfigProvider.get(),
                    Long.valueOf( drivenProps.getFlowRenderSliceSampleThreshold() ),
                    session.getDebugFlags(),
                    drivenProps.getAppsDiscoverabilityDefault(),
                    drivenProps.getAppsDiscoverabilityTeamConfigEnabled(),
                    drivenProps.getAppsVisibilityDefault(),
                    drivenProps.getAppsVisibilityTeamConfigEnabled(),
                    session.getUserTimeZoneOffsetMillis(),
                    drivenProps.getWeekStartsOnDay() );
            Renderer render = context.makeRenderer( params );

            Map<String, Object> result = render.execute( client );

            if( result.containsKey( "textSearchErrors" ) )
            {
                return invalidRequest( result.get( "textSearchErrors" ) );
            }

            return Response.ok( result ).build();
        }
        catch( Exception exception )
        {
            LOG.error( "error listing entity apps", exception );
        }
        return Response.serverError().build();
    }

    /**
     * Unlike the list endpoints this carries no RequiresSession, so the session user may be null
     * or empty, which is why visibility failures are split into 401 and 403.
     */
    @GET
    @Path("/app")
    public Response getSingleApp()
    {
        try
        {
            RenderContext context = new RenderContext( RenderType.single_app,
                    session.getUser(),
                    session.getTeams(),
                    visibilityConfigProvider.get(),
                    Long.valueOf( drivenProps.getFlowRenderSliceSampleThreshold() ),
                    session.getDebugFlags(),
                    drivenProps.getAppsDiscoverabilityDefault(),
                    drivenProps.getAppsDiscoverabilityTeamConfigEnabled(),
                    drivenProps.getAppsVisibilityDefault(),
                    drivenProps.getAppsVisibilityTeamConfigEnabled(),
                    session.getUserTimeZoneOffsetMillis(),
                    drivenProps.getWeekStartsOnDay() );
            Renderer render = context.makeRenderer( params );

            Map<String, Object> result = render.execute( client );

            if( result.containsKey( "textSearchErrors" ) )
            {
                return invalidRequest( result.get( "textSearchErrors" ) );
            }

            // Checked after textSearchErrors, so a result holding only search errors gets 400
            // rather than 404; any other empty map means nothing matched.
            if( result.isEmpty() )
            {
                return notFound();
            }

            return Response.ok( result ).build();
        }
        catch(AppVisibilityAccessException avae)
        {
            return handleVisibilityAccessException();
        }
        catch( Exception exception )
        {
            LOG.error( "error retrieving single app data", exception );
        }
        return Response.serverError().build();
    }

    @GET
    @Path("/tsv_app")
    @Produces("text/tab-separated-values")
    public Response getTSVApp()
    {
        try
        {
            RenderContext context = new RenderContext( RenderType.single_app,
                    session.getUser(),
                    session.getTeams(),
                    visibilityConfigProvider.get(),
                    Long.valueOf( drivenProps.getFlowRenderSliceSampleThreshold() ),
                    session.getDebugFlags(),
                    drivenProps.getAppsDiscoverabilityDefault(),
                    drivenProps.getAppsDiscoverabilityTeamConfigEnabled(),
                    drivenProps.getAppsVisibilityDefault(),
                    drivenProps.getAppsVisibilityTeamConfigEnabled(),
                    session.getUserTimeZoneOffsetMillis(),
                    drivenProps.getWeekStartsOnDay() );
            // Same export marking as getTSVApps, done before makeRenderer.
            params.putSingle( "export", null );
            Renderer render = context.makeRenderer( params );

            Map<String, Object> result = render.execute( client );

            String filename = "export.tsv";
            // For a single app the exported rows sit under "flowList" rather than "apps".
            return Response.ok( ( (Map<String, Object>) result.get( "flowList" ) ).get( "result" ) ).
                    header( "Content-Disposition", "attachment;filename=" + filename ).
                    build();
        }
        catch(AppVisibilityAccessException avae)
        {
            return handleVisibilityAccessException();
        }
        catch( Exception exception )
        {
            LOG.error( "error listing entity apps", exception );
        }
        return Response.serverError().build();
    }

    @GET
    @Path("/flow")

    public Response getFlow()
    {
        try
        {
            RenderContext context = new RenderContext( RenderType.flow,
                    session.getUser(),
                    session.getTeams(),
                    visibilityConfigProvider.get(),
                    Long.valueOf( drivenProps.getFlowRenderSliceSampleThreshold() ),
                    session.getDebugFlags(),
                    drivenProps.getAppsDiscoverabilityDefault(),
                    drivenProps.getAppsDiscoverabilityTeamConfigEnabled(),
                    drivenProps.getAppsVisibilityDefault(),
                    drivenProps.getAppsVisibilityTeamConfigEnabled(),
                    session.getUserTimeZoneOffsetMillis(),
                    drivenProps.getWeekStartsOnDay() );
            // Only the flow handler sets this threshold, and it must be set before makeRenderer
            // builds the renderer from the context.
            context.setFlowSlicesExclusionThreshold(drivenProps.getFlowSlicesExclusionThreshold());
            Renderer render = context.makeRenderer( params );

            // Only the first flowId value is validated, and only after the renderer is built but
            // before execute, so a bad ID issues no query; the DrivenException lands in the
            // generic catch and yields 500, not 400.
            if( params.containsKey( "flowId" ) && !IDUtil.validID( params.getFirst( "flowId" ) ) )
                throw new DrivenException( "invalid flow ID" );

            Map<String, Object> result = render.execute( client );

            // No textSearchErrors check here; an empty result alone maps to 404.
            if( result.isEmpty() )
                return notFound();

            return Response.ok( result ).build();
        }
        catch(AppVisibilityAccessException avae)
        {
            return handleVisibilityAccessException();
        }
        catch( Exception exception )
        {
            LOG.error( "error retrieving flow data", exception );
            // Unlike the other handlers, this one returns from inside the catch, so there is no
            // fall-through return after it.
            return Response.serverError().build();
        }
    }

    /**
     * Empty 404 shared by the single-app and flow handlers when the renderer returns an empty map.
     */
    private Response notFound()
    {
        return Response.status( Response.Status.NOT_FOUND ).build();
    }

    /**
     * 400 whose body is the renderer's textSearchErrors value, passed through unchanged.
     */
    private Response invalidRequest(Object msg)
    {
        return Response.status( Response.Status.BAD_REQUEST ).entity( msg ).build();
    }

    @GET
    @Path("/metadata")

    public Response getFieldsMetadata()
    {
        try
        {
            RenderContext context = new RenderContext( RenderType.metadata,
                    session.getUser(),
                    session.getTeams(),
                    visibilityConfigProvider.get(),
                    Long.valueOf( drivenProps.getFlowRenderSliceSampleThreshold() ),
                    session.getDebugFlags(),
                    drivenProps.getAppsDiscoverabilityDefault(),
                    drivenProps.getAppsDiscoverabilityTeamConfigEnabled(),
                    drivenProps.getAppsVisibilityDefault(),
                    drivenProps.getAppsVisibilityTeamConfigEnabled(),
                    session.getUserTimeZoneOffsetMillis(),
                    drivenProps.getWeekStartsOnDay() );
            Renderer render = context.makeRenderer( params );

            Map<String, Object> result = render.execute( client );

            // The metadata result is returned as is, with no textSearchErrors or emptiness check.
            return Response.ok( result ).build();
        }
        catch( Exception exception )
        {
            LOG.error( "error listing fields", exception );
        }
        return Response.serverError().build();
    }

    @GET
    @Path("/histogram/{interval}")

    public Response dateHistogram( @PathParam("interval") String interval )
    {
        // The path segment goes straight into Elasticsearch's interval type. There is no try/catch
        // in this method, so a parse or query failure escapes to the JAX-RS runtime instead of the
        // logged 500 used by the render handlers.
        DateHistogram.Interval bucketSize = new DateHistogram.Interval( interval );

        // Uses the raw provider behind the scoped client rather than a Renderer, so no
        // RenderContext is built here.
        BindingClient bindingClient = new BindingClient( client.getESClientProvider() );
        DateHistogram histogram = bindingClient.dateHistogram( bucketSize );

        // The requested interval string is echoed next to the converted buckets so the caller can
        // tell which bucket size the data uses.
        Map map = Maps.newHashMap();
        map.put( "interval", interval );
        map.put( "histogram", ESUtil.dateHistogramToMap( histogram ) );

        return Response.ok( map ).build();
    }

    @GET
    @Path("/team-app-counts")
    public Response getTeamAppCounts()
    {
        BindingClient bindings = new BindingClient(client.getESClientProvider());
        StringTerms terms = bindings.teamAppCounts( null );
        // Like dateHistogram, this has no exception handling, and the term buckets are converted
        // to a plain map for JSON output.
        return Response.ok( ESUtil.stringTermToMap( terms ) ).build();
    }

    /**
     * Flattens a JSON body into the string multimap that makeRenderer expects. Lists add one value
     * per element in order, scalars become a single value via string concatenation, and nulls stay
     * null. For example {"status":["A","B"],"limit":10} gives status=[A,B] and limit=["10"]. An
     * empty list adds nothing for its key.
     */
    private MultivaluedMap<String, String> convertToMultivaluedMap( Map<String, Object> params )
    {
        // Repeats the constructor's rejection for keys that arrive in a POST body instead of the
        // query string.
        if( params.containsKey( "entity" ) || params.containsKey( "teams" ) )
            throw new DrivenException( "invalid query - 'entity' and 'teams' parameters not supported" );

        MultivaluedMap map = new MultivaluedHashMap();

        for( Map.Entry<String, Object> entry : params.entrySet() )
        {
            if( entry.getValue() instanceof List )
            {
                for( Object value : (List<Object>) entry.getValue() )
                    map.add( entry.getKey(), ( value != null ? "" + value : null ) );
            }
            else
            {
                map.putSingle( entry.getKey(), ( entry.getValue() != null ? "" + entry.getValue() : null ) );
            }
        }
        return map;
    }

    @POST
    @Path("/all_apps")
    @RequiresSession(SessionType.USER)
    public Response getAllApps( Map<String, Object> params )
    {
        // The converted body replaces the query parameters entirely before delegation, because the
        // GET handler reads this.params rather than taking an argument.
        this.params = convertToMultivaluedMap( params );
        return getAllApps();
    }

    @POST
    @Path("/tsv_all_apps")
    @RequiresSession(SessionType.USER)
    @Produces("text/tab-separated-values")
    public Response getTSVApps( Map<String, Object> params )
    {
        // Same replace-then-delegate order; getTSVApps then adds its export flag to this new map.
        this.params = convertToMultivaluedMap( params );
        return getTSVApps();
    }

    @POST
    @Path("/tsv_app")
    @Produces("text/tab-separated-values")
    public Response getTSVApp( Map<String, Object> params )
    {
        // Body replaces params; getTSVApp then adds the export flag before building its renderer.
        this.params = convertToMultivaluedMap( params );
        return getTSVApp();
    }

    @POST
    @Path("/runtime_stats")
    @RequiresSession(SessionType.USER)
    public Response getRuntimeStats( Map<String, Object> params )
    {
        // Body replaces params before the runtime-stats handler builds its renderer.
        this.params = convertToMultivaluedMap( params );
        return getRuntimeStats();
    }

    @POST
    @Path("/app")

    public Response getSingleApp( Map<String, Object> params )
    {
        // Replaces params, then reuses the GET handler's 400/404/401/403/500 mapping.
        this.params = convertToMultivaluedMap( params );
        return getSingleApp();
    }

    @POST
    @Path("/flow")

    public Response getFlow( Map<String, Object> params )
    {
        // Replaces params, so the flowId that gets validated is the one from the body, not from
        // the query string.
        this.params = convertToMultivaluedMap( params );
        return getFlow();
    }

    @POST
    @Path("/metadata")

    public Response getFieldsMetadata( Map<String, Object> params )
    {
        // Replaces params before metadata rendering, which returns the result without further
        // checks.
        this.params = convertToMultivaluedMap( params );
        return getFieldsMetadata();
    }

    /**
     * A null or empty session user means nobody is signed in, so the caller gets 401. A known user
     * who lacks visibility gets 403, and only that case is logged.
     */
    private Response handleVisibilityAccessException()
    {
        if (session.getUser() == null || session.getUser().isEmpty())
        {
            return Response.status( Response.Status.UNAUTHORIZED ).build();
        }
        else
        {
            LOG.error( "error accessing app data, visibility violation." );
            return Response.status( Response.Status.FORBIDDEN ).build();
        }
    }
}
