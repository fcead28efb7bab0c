/*
 * Answers a GET on urls with a two-entry JSON map holding the forum URL and the HTTP URL. Both
 * values are read from DrivenProps on each request.
 */
package driven.server.rest;

import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.common.DrivenProps;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("urls")
@RequestScoped
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class UrlsHandler {

  final DrivenProps props;

  @Inject
  public UrlsHandler(DrivenProps props) {
    this.props = props;
  }

  @GET
  public Response doGet () {

    Map<String, String> data = new HashMap<>();
    data.put("forumUrl", this.props.getForumUrl());
    data.put("httpUrl", this.props.getHttpUrl());

    return Response.ok(data).build();
  }
}
