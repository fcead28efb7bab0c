/*
 * Runs a search string posted as JSON through SearchQueryParser and the search client, answering
 * with the result body.
 */
package driven.server.rest;

import com.google.inject.servlet.RequestScoped;

import driven.common.es.client.ESClientProvider;
import driven.common.es.client.core.ESSearchClient;
import driven.common.es.query.search.SearchQuery;
import driven.common.es.query.search.SearchQueryParser;
import driven.common.es.response.search.SearchResult;
import driven.common.util.logging.DrivenLogger;
import driven.server.DrivenSession;
import driven.server.interceptor.RequiresSession;
import driven.server.interceptor.SessionType;

import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("searchObjectSearch")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@RequestScoped
public class GeneralizedSearch {

    final ESSearchClient client;
    final DrivenSession session;

    @Inject
    public GeneralizedSearch(ESClientProvider client, DrivenSession session) {
        // The user name is read from the session when the handler is constructed, not per query.
        this.client = new ESSearchClient(client, null, session.getUser().getName());
        this.session = session;
    }

    @POST
    @Path("/run_query")
    @RequiresSession(SessionType.USER)
    public Response runQuery(Map<String, Object> params) {
        try {
            // Only the key's presence is checked; a non-string value fails the cast below and ends
            // as 500.
            if (!params.containsKey("searchString")) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }

            String search = (String) params.get("searchString");
            SearchQuery searchQuery = new SearchQuery(search, new SearchQueryParser());
            SearchResult result = client.runSearchQuery(searchQuery);
            // Only result.getResult() is sent, not the SearchResult wrapper.
            return Response.ok(result.getResult()).build();
        } catch (Exception exception) {
            DrivenLogger.LOG.error("error running query", exception);
            return Response.serverError().build();
        }
    }
}
