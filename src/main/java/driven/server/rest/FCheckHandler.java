/*
 * Reports, for one stored id, its process type and how many ids exist at each descendant level, in
 * a JSON map keyed by type name. The scope client resolves the type, then
 * findChildIDsFromParentIDs is called once per level down the getChild chain.
 */
package driven.server.rest;

import com.google.common.collect.Maps;
import com.google.inject.servlet.RequestScoped;

import driven.common.DrivenProps;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.core.ESScopeClient;
import driven.common.util.ThrowableUtil;
import driven.common.util.logging.DrivenLogger;
import driven.management.meta.ProcessType;

import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("fcheck")
@RequestScoped
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class FCheckHandler {

    private final DrivenProps props;
    private final ESScopeClient scope;

    @Inject
    public FCheckHandler(DrivenProps props, ESClientProvider clientProvider) {
        this.props = props;
        this.scope = new ESScopeClient(clientProvider);
    }

    @GET
    @Path("/{id}")
    public Response fcheckApp(@PathParam("id") String id) {
        // A HashMap, so key order in the JSON is not fixed.
        Map<String, Object> map = Maps.newHashMap();
        try {
            ProcessType type = scope.getType(id);
            // An unknown id answers 404 before any counting.
            if (type == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            map.put("id", id);
            map.put("type", type);
            // how many documents are stored at each level below the id; a document's parents name all its ancestors
            for (ProcessType child = type.getChild(); child != null; child = child.getChild())
                map.put(child.name(), scope.findChildIDsFromParentIDs(child, Collections.singleton(id)).size());
            return Response.ok(map).build();
        } catch (Throwable t) {
            ThrowableUtil.propagateIfVME(t);
            DrivenLogger.LOG.error("error on fcheck for {}", id, t);
            return Response.serverError().build();
        }
    }
}
