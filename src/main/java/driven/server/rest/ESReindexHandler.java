/*
 * Exposes reindex operations over JSON: creating all new indexes, starting a named reindex, and
 * reading the status kept by ReindexManager. Starting by name first reads the optional startDate
 * and indexDays query parameters. It then either picks an index client from ESInitializer for the
 * shared reindex path or calls the dedicated ReindexManager method for Binding or Genealogy.
 * Successful calls answer with a map keyed Reindex_ plus Created or Started.
 */
package driven.server.rest;

import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.common.es.index.IndexClient;
import driven.common.reindex.ServerReindexStatus;
import driven.common.util.logging.DrivenLogger;
import driven.server.es.ESInitializer;
import driven.server.es.reindex.ReindexManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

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

import org.joda.time.format.ISODateTimeFormat;

@RequestScoped
@Path(ESReindexHandler.PATH)
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class ESReindexHandler {

    public static final String PATH = "reindex";
    public static final String JSON_ELEMENT = "Reindex_";

    private final ReindexManager reindexManager;
    private final ESInitializer esInitializer;
    /**
     * Captured from UriInfo once at construction; request scope ties them to the current call.
     */
    protected final MultivaluedMap<String,String> queryParams;


    @Inject
    public ESReindexHandler(ReindexManager reindexManager,
                            ESInitializer esInitializer,
                            @Context UriInfo uriInfo) {

        this.reindexManager = reindexManager;
        this.esInitializer = esInitializer;
        this.queryParams = uriInfo.getQueryParameters();

    }


    /**
     * Success answers {Reindex_Created: all}.
     */
    @POST
    @Path("/createNewIndexes")
    public Response createIndexes() {
        try {
            reindexManager.createAllIndexes();

            Map<String,Object> response = new HashMap<String,Object>();
            response.put(JSON_ELEMENT + "Created", "all");

            return Response.ok(response).build();
        } catch (Exception exception) {
            DrivenLogger.LOG.error("unable to perform upgrade", exception);
            return Response.serverError().build();
        }
    }

    /**
     * Parameters are parsed before the name is matched, so a malformed startDate or indexDays
     * answers 500 even for an unknown name. startDate takes ISO year-month-day form and becomes
     * midnight of that day in the default time zone, indexDays must be an integer, and absent
     * parameters stay null.
     */
    @POST
    @Path("/start/{reindexName}")
    @SuppressWarnings({"unchecked"})
    public Response startReindex(@PathParam("reindexName") String reindexName) {

        Date startDate = null;
        Integer daysToIndex = null;

        try {
            if (queryParams.containsKey("startDate")) {
                startDate = ISODateTimeFormat.date().parseLocalDate(queryParams.getFirst("startDate")).toDate();
            }
            if (queryParams.containsKey("indexDays")) {
                daysToIndex = Integer.parseInt(queryParams.getFirst("indexDays"));
            }
        } catch (Exception exception) {
            DrivenLogger.LOG.error("unable to perform upgrade", exception);
            return Response.serverError().build();
        }

        // Names must match exactly, case included. The three _4 names share the IndexClient path
        // and report the client's index name, while Binding and Genealogy report the requested
        // name.
        if ("entity_4".equals(reindexName)) {
            return startReindex(esInitializer.getEntityIndexClient(), startDate);

        } else if ("cascading_4".equals(reindexName)) {
            return startReindex(esInitializer.getCascadingIndexClient(), startDate);

        } else if ("slice_4".equals(reindexName)) {
            return startReindex(esInitializer.getSliceIndexClient(), startDate);

        } else if ("Binding".equals(reindexName)) {
            try {
                // Binding is passed null as its first argument; only Genealogy uses indexDays.
                reindexManager.startBindingReindex(null, startDate);
                Map<String,Object> response = new HashMap<String,Object>();
                response.put(JSON_ELEMENT + "Started", reindexName);
                return Response.ok(response).build();
            } catch (Exception exception) {
                DrivenLogger.LOG.error("unable to perform upgrade", exception);
                return Response.serverError().build();
            }

        } else if ("Genealogy".equals(reindexName)) {
            try {
                reindexManager.startGeneologyReindex(startDate, daysToIndex);
                Map<String,Object> response = new HashMap<String,Object>();
                response.put(JSON_ELEMENT + "Started", reindexName);
                return Response.ok(response).build();
            } catch (Exception exception) {
                DrivenLogger.LOG.error("unable to perform upgrade", exception);
                return Response.serverError().build();
            }
        } else {
            // An unknown name answers 404 with no body.
            DrivenLogger.LOG.error("reindex task {} does not exist", reindexName);
            return Response.status(Response.Status.NOT_FOUND.getStatusCode()).build();
        }
    }

    /**
     * Starts a reindex on the given client through ReindexManager and reports its index name under
     * Reindex_Started.
     */
    @SuppressWarnings({"unchecked"})
    protected Response startReindex(IndexClient indexClient, Date startDate) {
        try {
            reindexManager.startReindex(indexClient, startDate);
            Map<String,Object> response = new HashMap<String,Object>();
            response.put(JSON_ELEMENT + "Started", indexClient.indexName());
            return Response.ok(response).build();
        } catch (Exception exception) {
            DrivenLogger.LOG.error("unable to perform reindex", exception);
            return Response.serverError().build();
        }
    }

    @GET
    @Path("/status")
    public Response getReindexStatus() {
        // No try block here, so an exception from the manager is not turned into a 500 by this
        // method.
        ServerReindexStatus serverReindexStatus = reindexManager.getReindexStatus();
        return Response.ok(serverReindexStatus).build();
    }

}
