/*
 * Exposes one admin-only GET at team-report that returns the relation client's team membership
 * count report as JSON. It takes no parameters and has no error handling of its own, so any
 * exception propagates out of the method.
 */
package driven.server.rest;

import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.common.es.client.ESClientProvider;
import driven.common.es.client.entity.RelationClient;
import driven.server.interceptor.RequiresSession;
import driven.server.interceptor.SessionType;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("team-report")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@RequestScoped
public class TeamReportHandler {

  final RelationClient relationClient;

  @Inject
  public TeamReportHandler (ESClientProvider esClientProvider) {
    this.relationClient = new RelationClient(esClientProvider);
  }

  @GET
  @RequiresSession(SessionType.ADMIN)
  public Response getTeamMembershipCounts () {
    return Response.ok(relationClient.teamMembershipCountReport()).build();
  }

}
