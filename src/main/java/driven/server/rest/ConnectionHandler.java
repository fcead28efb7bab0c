/*
 * Serves JSON endpoints for creating, reading, updating, deleting and per-team listing of
 * connection records, plus a flag saying whether web messaging is enabled. Each request gets its
 * own instance, with an EntityManager built from the injected client provider and the caller's
 * session. Admins always pass the access checks. Other callers must lead the path team for create,
 * update and list, or any team named in the connection's teamParams for get and delete. Untyped
 * request maps become stored baseParams and teamParams entries through extractBaseParams and
 * extractTeamParams, and errors inside the handlers are logged and answered with 500.
 */
package driven.server.rest;

import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.common.DrivenProps;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.entity.EntityManager;
import driven.common.util.logging.DrivenLogger;
import driven.management.entity.Connection;
import driven.management.entity.Team;
import driven.server.DrivenSession;
import driven.server.interceptor.RequiresSession;
import driven.server.interceptor.SessionType;
import driven.server.webhooks.WebhookType;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

@Path("webConns")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@SuppressWarnings({"unchecked"})
@RequestScoped
public class ConnectionHandler {

    // Built in the constructor from the injected provider, so each request-scoped handler reads
    // and writes through its own manager.
    final EntityManager manager;
    final DrivenSession session;
    // Read only by getWebMessagingEnabled.
    DrivenProps props;

    @Inject
    public ConnectionHandler(ESClientProvider esClientProvider, DrivenSession session, DrivenProps props) {
        this.session = session;
        this.manager = new EntityManager(esClientProvider);
        this.props = props;
    }

    // Creates a connection owned by the caller, with one teamParams entry for the path team; only
    // that team's leader or an admin may. Success answers 201 with the new id as Location and the
    // stored record as body.
    @POST
    @Path("/teams/{teamId}")
    @RequiresSession(SessionType.USER)
    public Response createConnection(@PathParam("teamId") String teamId, Map<String, Object> params) {
        try {
            Team team = manager.getTeam(teamId);
            if (!team.isLeader(session.getUser()) && !session.getUser().getIsAdmin()) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }

            // Because && binds tighter than ||, this rejects a null baseParams, a missing type, or
            // a type that is neither PAGER_DUTY nor EMAIL whose baseParams lacks a non-empty
            // baseURL, so those two types may omit the URL. A baseParams that is not a map throws
            // and ends as 500.
            if (params.get("baseParams") == null || !params.containsKey("type") ||
                    (!WebhookType.PAGER_DUTY.toString().equals(params.get("type")) && !WebhookType.EMAIL.toString().equals(params.get("type")))
                    && StringUtils.isEmpty((String) ((Map) params.get("baseParams")).get("baseURL"))) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }

            String name = (String) params.get("name");
            String connType = (String) params.get("type");
            String description = (String) params.get("description");

            Connection connDef = Connection.newConnection(name, connType, description, session.getUser().getId());
            connDef.getBaseParams().putAll(extractBaseParams((Map<String, Object>) params.get("baseParams")));
            // teamParams may be absent from the body; the entry then holds only teamId.
            connDef.getTeamParams().add(extractTeamParams(teamId, (Map<String, Object>) params.get("teamParams")));

            manager.create(connDef);
            DrivenLogger.LOG.info("created connection {} [{}]", connDef.getName(), connDef.getId());
            URI uri = new URI(connDef.getId());
            return Response.created(uri).entity(connDef).build();
        } catch (Exception e) {
            DrivenLogger.LOG.error("error creating webhooks connection", e);
            return Response.serverError().build();
        }
    }

    // Copies baseParams, renaming the key baseURL to baseUrl and keeping the others as they are,
    // e.g. {baseURL: u, token: t} becomes {baseUrl: u, token: t}. A null map gives an empty one.
    private Map<String,Object> extractBaseParams(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        if (params != null) {
            for (Map.Entry<String,Object> param : params.entrySet()) {
                if ("baseURL".equals(param.getKey())) {
                    result.put("baseUrl", param.getValue());
                } else {
                    result.put(param.getKey(), param.getValue());
                }
            }
        }
        return result;
    }

    // teamId is put first and the body copied over it, so a teamId key in the body replaces the
    // path value.
    private Map<String,Object> extractTeamParams(String teamId, Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        result.put("teamId", teamId);
        if (params != null) {
            result.putAll(params);
        }
        return result;
    }

    // Fetches each team listed in teamParams and returns true at the first one the caller leads;
    // an empty list gives false. Admin rights are checked by the callers.
    private boolean isLeaderOfAnyTeam(Connection webConn) throws Exception {
        for (Map<String, Object> teamParams : webConn.getTeamParams()) {
            Team team = manager.getTeam((String) teamParams.get("teamId"));
            if (team.isLeader(session.getUser())) {
                return true;
            }
        }
        return false;
    }

    @GET
    @Path("/{id}")
    @RequiresSession(SessionType.USER)
    public Response getConnection(@PathParam("id") String id) {
        try {
            session.getUser();
            Connection webConn = manager.getConnection(id);

            // An empty lookup result is answered 404 before any permission check.
            if (webConn.isEmpty()) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            if (!isLeaderOfAnyTeam(webConn) && !session.getUser().getIsAdmin()) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }

            return Response.ok(webConn).build();
        } catch (Exception e) {
            DrivenLogger.LOG.error("error loading web connection", e);
            return Response.serverError().build();
        }
    }

    // Body must carry an ids list. Each id goes through deleteConnection with its own checks, and
    // any id not answered 204 is listed under errors in a 200 response. For example, ids [a, b]
    // with b forbidden gives {errors: [b]}. A missing body or ids list answers 204 with nothing
    // deleted.
    @DELETE
    @RequiresSession(SessionType.USER)
    public Response deleteConnections(Map<String, Object> params) {
        if (params != null && !params.isEmpty() && params.get("ids") != null) {
            List<String> failedEntries = new ArrayList<>();
            List<String> ids = (List<String>) params.get("ids");
            for (String id : ids) {
                Response response = deleteConnection(id);
                if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
                    failedEntries.add(id);
                }
            }
            Map<String, Object> response = new HashMap<>();
            response.put("errors", failedEntries);
            return Response.ok(response).build();
        } else {
            return Response.noContent().build();
        }
    }

    @DELETE
    @Path("/{id}")
    @RequiresSession(SessionType.USER)
    public Response deleteConnection(@PathParam("id") String id) {
        // A null id answers 204, so the bulk caller counts it as done.
        if (id == null) {
            return Response.noContent().build();
        }
        try {
            Connection webConn = manager.getConnection(id);

            if (!isLeaderOfAnyTeam(webConn) && !session.getUser().getIsAdmin()) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            DrivenLogger.LOG.info("deleting web connection with id {}", id);
            manager.deleteConnection(id);
        } catch (Exception exception) {
            DrivenLogger.LOG.error("error deleting web connection with id {}", id, exception);
            return Response.serverError().build();
        }
        return Response.noContent().build();
    }

    // Rebuilds connection connId with the body's name, type, description and baseParams. It keeps
    // the id, creator and creation time, and stamps the current time and caller as modifier.
    // Validation matches createConnection and runs before any lookup.
    @PUT
    @Path("/teams/{teamId}/{connId}")
    @RequiresSession(SessionType.USER)
    public Response update(@PathParam("teamId") String teamId, @PathParam("connId") String connId, Map<String, Object> params) {
        try {

            if (params.get("baseParams") == null || !params.containsKey("type") ||
                    (!WebhookType.PAGER_DUTY.toString().equals(params.get("type")) && !WebhookType.EMAIL.toString().equals(params.get("type")))
                    && StringUtils.isEmpty((String) ((Map) params.get("baseParams")).get("baseURL"))) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
        
            Team team = manager.getTeam(teamId);
            Connection orig = manager.getConnection(connId);
            // A non-admin must both lead the path team and be the connection's creator.
            if ((!team.isLeader(session.getUser()) || !orig.getCreatedById().equals(session.getUser().getId())) && !session.getUser().getIsAdmin()) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }

            String name = (String) params.get("name");
            String connType = (String) params.get("type");
            String description = (String) params.get("description");

            Connection upd = new Connection(orig.getId(),
                                            name,
                                            connType,
                                            extractBaseParams((Map<String, Object>) params.get("baseParams")),
                                            description,
                                            orig.getCreatedById(),
                                            orig.getCreated(),
                                            new Date(),
                                            session.getUser().getId(),
                                            new ArrayList<Map<String, Object>>());
            // Other teams' entries are kept and the path team's entry goes last. For example,
            // [{teamId: A}, {teamId: B}] updated for B gives [{teamId: A}, new B entry], and a
            // team not yet listed is simply added.
            for (Map<String, Object> teamParams: orig.getTeamParams()) {
                if (!teamId.equals((String) teamParams.get("teamId"))) {
                    upd.getTeamParams().add(teamParams);
                }
            }
            upd.getTeamParams().add(extractTeamParams(teamId, (Map<String, Object>) params.get("teamParams")));
            upd = manager.update(upd);
            DrivenLogger.LOG.info("updated connection {}", upd.getId());
            return Response.ok(upd).build();
        } catch (Exception exception) {
            DrivenLogger.LOG.warn("exception", exception);
            return Response.serverError().build();
        }
    }

    // Lists the manager's connections for teamId, for that team's leader or an admin only.
    @GET
    @Path("/teams/{id}")
    @RequiresSession(SessionType.USER)
    public Response getConnectionsByTeamId(@PathParam("id") String teamId) {
        try {
            Team team = manager.getTeam(teamId);
            if (!team.isLeader(session.getUser()) && !session.getUser().getIsAdmin()) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            List<Connection> result = manager.getConnections(teamId);
            return Response.ok(result).build();
        } catch (Exception exception) {
            DrivenLogger.LOG.error("error getting user {} saved searches", session.getUser().getName(), exception);
            return Response.serverError().build();
        }
    }

    // Needs only a user session, no team role, and returns the property value as is.
    @GET
    @Path("/msgEnabled")
    @RequiresSession(SessionType.USER)
    public Response getWebMessagingEnabled() {
        try {
            return Response.ok(props.getWebMessagingEnabled()).build();
        } catch (Exception exception) {
            DrivenLogger.LOG.error("error getting webMessgaingEnabled driven property", exception);
            return Response.serverError().build();
        }
    }
}
