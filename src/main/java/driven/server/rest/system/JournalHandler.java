/*
 * Exposes a POST at system/journal/forceArchive that triggers the journalist event mediator and
 * answers 200 with an empty body once that call returns.
 */
package driven.server.rest.system;

import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.common.DrivenProps;
import driven.server.journal.JournalistEventMediator;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Provides journal management operations.
 */
@Produces(MediaType.APPLICATION_JSON)
@Path(JournalHandler.PATH)
@RequestScoped
public class JournalHandler extends SystemEndpointHandler {

    public static final String PATH = "system/journal";
    public static final String FORCE_ARCHIVE_PATH = "/forceArchive";

    /**
     * Taken from the mediator's shared getInstance accessor rather than injected; the
     * constructor's DrivenProps argument is not used.
     */
    private final JournalistEventMediator journalistEventMediator = JournalistEventMediator.getInstance();

    @Inject
    public JournalHandler(final DrivenProps drivenProps) {
    }

    @POST
    @Path(FORCE_ARCHIVE_PATH)
    public Response forceArchive() {
        journalistEventMediator.blockingEvent();
        return Response.ok().build();
    }

}
