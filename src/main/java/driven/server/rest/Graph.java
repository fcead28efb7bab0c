/*
 * Serves a graph for one id as JSON. The entry id and all the request's query parameters go into a
 * graph query, run through the Elasticsearch graph client. The data for that id is rendered by the
 * injected D3 graph factory as text in the type the query settles on. A result with no data for
 * the id gives 404, and any exception gives an empty 500.
 */
package driven.server.rest;

import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.common.datamodel.graph.GraphFormatFactory;
import driven.common.datamodel.graph.d3.D3GraphFactory;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.core.ESGraphClient;
import driven.common.es.query.GraphQuery;
import driven.common.es.query.Request;
import driven.common.es.response.query.QueryResult;
import driven.management.meta.GraphType;
import driven.management.meta.MetaBase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import static driven.common.util.logging.DrivenLogger.LOG;

/**
 * REST endpoint for graph data
 */
@Path("graph")
@Produces(MediaType.APPLICATION_JSON)
@RequestScoped
public class Graph {

    final ESGraphClient client;
    final GraphFormatFactory graphFactory;
    /**
     * Captured once in the constructor; the handler is request-scoped, so these are always the
     * current request's query parameters.
     */
    final MultivaluedMap<String, String> params;

    @Inject
    public Graph(ESClientProvider client, @Context UriInfo uriInfo, D3GraphFactory graphFactory) {
        this.client = new ESGraphClient(client);
        this.params = uriInfo.getQueryParameters();
        this.graphFactory = graphFactory;
    }

    @GET
    @Path("/{id}")
    public Response getGraph(@PathParam("id") String id) {
        try {
            // Every query parameter is passed along, so the query object decides which of them
            // matter, including the graph type used for rendering.
            GraphQuery query = new GraphQuery(id, params);
            Request<GraphQuery> request = new Request<>(query);
            QueryResult<GraphQuery, MetaBase> result = client.getGraph(request);
            Map<String, Object> data = result.get(id);
            // The result is keyed by id; no entry means the graph does not exist.
            if (data == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            // The render type is read back from the query held by the request.
            return Response.ok(createGraph(data, request.getQuery().getType())).build();
        } catch (Exception exception) {
            LOG.error("error getting graph", exception);
            return Response.serverError().build();
        }
    }

    /**
     * The factory writes into an in-memory buffer, which is then converted to a String with the
     * platform default charset and returned as the response entity.
     */
    String createGraph(Map<String, Object> data, GraphType renderType) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream printer = new PrintStream(output);
        graphFactory.writeGraph(data, renderType, printer);
        return output.toString();
    }

}
