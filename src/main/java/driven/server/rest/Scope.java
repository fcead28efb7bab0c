/*
 * Serves JSON lookups of process records (app, flow, step, slice and node) through the ES scope
 * client, plus one admin POST that marks apps as stopped. Each request gets its own instance. The
 * constructor turns that request's query parameters into both the free-form query and the response
 * builder's options, so every endpoint shares them. Single records go through forId, child
 * listings through forParent, and /query through forQuery. Ids that fail IDUtil.validID produce a
 * 404 without a search, and each public endpoint turns an uncaught exception into an empty 500.
 */
package driven.server.rest;

import static driven.common.util.logging.DrivenLogger.LOG;
import static driven.management.meta.ProcessType.app;
import static driven.management.meta.ProcessType.flow;
import static driven.management.meta.ProcessType.node;
import static driven.management.meta.ProcessType.slice;
import static driven.management.meta.ProcessType.step;

import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.common.es.client.ESClientProvider;
import driven.common.es.client.core.ESCascadingIndexClient;
import driven.common.es.client.core.ESScopeClient;
import driven.common.es.query.scope.ScopeQueryFactory;
import driven.common.es.query.scope.ScopeQueryParameters;
import driven.common.es.response.Result;
import driven.common.util.IDUtil;
import driven.common.util.ThrowableUtil;
import driven.management.meta.ProcessType;
import driven.server.DrivenSession;
import driven.server.interceptor.RequiresSession;
import driven.server.interceptor.SessionType;
import driven.server.rest.response.ScopeResponseBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Map;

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

@Path("scope")
@Produces(MediaType.APPLICATION_JSON)
@RequestScoped
public class Scope {

  final ESScopeClient client;
  final ESCascadingIndexClient esCascadingIndexClient;
  /**
   * Parsed once from the query string and used only by getQuery and forQuery; forId and forParent
   * build their own query objects.
   */
  final ScopeQueryParameters scopeQueryParameters;
  final ScopeResponseBuilder scopeResponseBuilder;
  final DrivenSession session;

  @Inject
  public Scope(ESClientProvider client, @Context UriInfo uriInfo, DrivenSession session) {
    this.client = new ESScopeClient(client);
    this.esCascadingIndexClient = new ESCascadingIndexClient(client);
    MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
    this.scopeQueryParameters = new ScopeQueryParameters(queryParameters);
    // Built from the same raw parameters, so any output options in the query string apply to every
    // endpoint's response.
    this.scopeResponseBuilder = new ScopeResponseBuilder(queryParameters);
    this.session = session;
  }

  /**
   * Returns 404 without searching when the id fails validID or the type is null. Otherwise the
   * factory builds a type-specific query for exactly that id. A hit is rendered as a single
   * object, and an empty result is logged and also yields 404.
   */
  public Response forId(ProcessType type, String id) {

    if (!IDUtil.validID(id)) { return notFound(); }
    if (type == null) { return notFound(); }

    ScopeQueryParameters constraint = ScopeQueryFactory.getQuery(type, id);

    Result result = client.findAllInstances(constraint);

    if (result.isNoResults()) {
      LOG.warn("no records for id: {} type: {}", id, type);
      return notFound();
    }

    return scopeResponseBuilder.buildObjectResponse(result);
  }

  public Response forParent(ProcessType childType, String parentId) {
    // Used only in log messages and in the existence check below.
    ProcessType parentType = childType.getParent();

    if (!IDUtil.validID(parentId)) {
      LOG.warn("invalid parentId: {} child type: {}, parent type: {}", parentId, childType, parentType);
      return notFound();
    }

    // Matches child records by parent id alone; the empty first list means the child ids are not
    // constrained.
    ScopeQueryParameters queryWithParentIDs = new ScopeQueryParameters(childType, Collections.<String>emptyList(), Collections.singletonList(parentId));

    Result result = client.findAllInstances(queryWithParentIDs);

    // An empty child list is ambiguous, because the parent may exist with no children or not exist
    // at all. An ID-only query for the parent separates the two cases. An existing parent with no
    // children yields 200 with an empty list, and only a missing parent yields 404.
    if (result.isNoResults()) {
      ScopeQueryParameters parent = new ScopeQueryParameters(parentType, Collections.singletonList(parentId));
      parent.setIDOnly(true);
      if (client.findAllInstances(parent).size() == 0) {
        LOG.warn("no parent or no data for : {} child type: {}, parent type: {}", parentId, childType, parentType);
        return notFound();
      }
    }

    return scopeResponseBuilder.buildListResponse(result);
  }

  /**
   * Catches Throwable rather than Exception, so ThrowableUtil.propagateIfVME can rethrow the
   * errors it selects before everything else becomes a logged 500.
   */
  private Response forQuery() {
    try {
      Result result = client.findAllInstances(scopeQueryParameters);
      return scopeResponseBuilder.buildListResponse(result);
    } catch (Throwable throwable) {
      ThrowableUtil.propagateIfVME(throwable);
      LOG.error("error for scope query", throwable);
      return Response.serverError().build();
    }
  }

  /**
   * Each GET below fixes a type and delegates to forId or forParent; for example,
   * /scope/flow/{flowId}/steps runs forParent(step, flowId).
   */
  @GET
  @Path("/app/{id}")
  public Response getApp(@PathParam("id") String id) {
    try {
      return forId(app, id);
    } catch (Exception exception) {
      LOG.error("error getting app", exception);
      return Response.serverError().build();
    }
  }

  @GET
  @Path("/app/{appId}/flows")
  public Response getFlows(@PathParam("appId") String appId) {
    try {
      return forParent(flow, appId);
    } catch (Exception exception) {
      LOG.error("error getting flows for app", exception);
      return Response.serverError().build();
    }
  }

  @GET
  @Path("/flow/{id}")
  public Response getFlow(@PathParam("id") String id) {
    try {
      return forId(flow, id);
    } catch (Exception exception) {
      LOG.error("error getting flow", exception);
      return Response.serverError().build();
    }
  }

  @GET
  @Path("/flow/{flowId}/steps")
  public Response getSteps(@PathParam("flowId") String flowId) {
    try {
      return forParent(step, flowId);
    } catch (Exception exception) {
      LOG.error("error getting steps for flow", exception);
      return Response.serverError().build();
    }
  }

  @GET
  @Path("/step/{id}")
  public Response getStep(@PathParam("id") String id) {
    try {
      return forId(step, id);
    } catch (Exception exception) {
      LOG.error("error getting step", exception);
      return Response.serverError().build();
    }
  }

  @GET
  @Path("/step/{stepId}/slices")
  public Response getSlices(@PathParam("stepId") String stepId) {
    try {
      return forParent(slice, stepId);
    } catch (Exception exception) {
      LOG.error("error getting slices for step", exception);
      return Response.serverError().build();
    }
  }

  @GET
  @Path("/slice/{id}")
  public Response getSlice(@PathParam("id") String id) {
    try {
      return forId(slice, id);
    } catch (Exception exception) {
      LOG.error("error getting slice", exception);
      return Response.serverError().build();
    }
  }

  /**
   * The missing leading slash makes no difference to JAX-RS matching; this resolves as
   * /scope/step/{stepId}/nodes.
   */
  @GET
  @Path("step/{stepId}/nodes")
  public Response getNodes(@PathParam("stepId") String stepId) {
    try {
      return forParent(node, stepId);
    } catch (Exception exception) {
      LOG.error("error getting slices for step", exception);
      return Response.serverError().build();
    }
  }

  @GET
  @Path("/node/{id}")
  public Response getNode(@PathParam("id") String id) {
    try {
      return forId(node, id);
    } catch (Exception exception) {
      LOG.error("error getting node", exception);
      return Response.serverError().build();
    }
  }

  /**
   * Lists slices whose parent id is this node id. Because the child type is slice, the not-found
   * check looks the id up under slice's parent type, the same as getSlices does.
   */
  @GET
  @Path("/node/{id}/slices")
  public Response getNodeSlices(@PathParam("id") String id) {
    try {
      return forParent(slice, id);
    } catch (Exception exception) {
      LOG.error("error getting node", exception);
      return Response.serverError().build();
    }
  }

  @GET
  @Path("/query")
  public Response getQuery() {
    try {
      // A missing type, or type app, is rejected with 400 before any search runs.
      if (scopeQueryParameters.getType() == null || scopeQueryParameters.getType() == ProcessType.app) {
        LOG.warn("request for scope without type not allowed.");
        return Response.status(Response.Status.BAD_REQUEST).build();
      }

      // Every requested id and parent id must pass validID. The first one that fails, such as a
      // partial id, ends the request with 404, so no search runs on a partial id.
      for (String id : scopeQueryParameters.getIDs()) {
        if (!IDUtil.validID(id)) {
          LOG.warn("request for partial ID '{}' not allowed", id);
          return notFound();
        }
      }

      for (String id : scopeQueryParameters.getScopeParentIDs()) {
        if (!IDUtil.validID(id)) {
          LOG.warn("request for partial ID '{}' not allowed", id);
          return notFound();
        }
      }

      return forQuery();

    } catch (Exception exception) {
      LOG.error("error getting scope", exception);
      return Response.serverError().build();
    }
  }

  /**
   * Admin only. A null or empty body, or a body with no "ids" entry, returns 204 and changes
   * nothing. A value under "ids" that is not a List fails the cast and is reported as 500. The
   * session user's id is recorded as the one who stopped the apps.
   */
  @POST
  @Path("/stopApp/")
  @RequiresSession(SessionType.ADMIN)
  public Response stopApp(Map<String, Object> params) {
    try {
      if (params == null || params.isEmpty() || params.get("ids") == null) {
        return Response.noContent().build();
      }

      List<String> ids = (List<String>) params.get("ids");
      client.markAppsAsStopped(ids, session.getUser().getId());

      return Response.ok().build();
    } catch (Exception exception) {
      LOG.error("error marking app(s) as Stopped", exception);
      return Response.serverError().build();
    }
  }

  /**
   * Empty-bodied 404, shared by every lookup that rejects an id or finds no record.
   */
  private Response notFound() {
    return Response.status(Response.Status.NOT_FOUND).build();
  }
}
