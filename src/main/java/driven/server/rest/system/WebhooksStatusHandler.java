/*
 * Reports at webhooks/status whether web messaging is enabled and how many messages wait in the
 * delivery queue, for callers holding a user session.
 */
package driven.server.rest.system;

import com.google.inject.Inject;

import driven.common.DrivenProps;
import driven.common.util.logging.DrivenLogger;
import driven.server.interceptor.RequiresSession;
import driven.server.interceptor.SessionType;
import driven.server.webhooks.MessageQueueHandler;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * For operational insight into the webhooks delivery system.
 */
@Path("webhooks")
@Produces(MediaType.APPLICATION_JSON)
public class WebhooksStatusHandler {

    private MessageQueueHandler queue;
    private DrivenProps properties;

    @Inject
    public WebhooksStatusHandler(final MessageQueueHandler queue, final DrivenProps properties) {
        this.queue=queue;
        this.properties = properties;
    }

    @GET
    @Path("/status")
    @RequiresSession(SessionType.USER)
    public Response getConnection() {
        // Any exception from the properties or queue lookups is logged and turned into a 500 with
        // no body, so a partial result is never returned.
        try {
            final Map<String, Object> res = new HashMap<>();
            // The response keys contain spaces, so clients must read them exactly as written.
            res.put("webhooks enabled", properties.getWebMessagingEnabled());
            res.put("queue size", queue.getQueueSize());
            return Response.ok(res).build();
        } catch (Exception exception) {
            DrivenLogger.LOG.error("error checking webhook queue status", exception);
            return Response.serverError().build();
        }
    }


}
