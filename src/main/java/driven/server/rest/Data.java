/*
 * Returns the raw stored document for an id, with its process type, links to its direct children
 * and its source after rendering. getApp hands GET data/{id} to getRawData, which validates the id
 * and asks the scope client for the type. It then collects child ids and loads the source. The
 * source is run through RendererPostProcessor with a RenderContext built from the session's user
 * and teams and the visibility config, and findAppID supplies that context's app id.
 */
package driven.server.rest;

import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.common.datamodel.render.RenderContext;
import driven.common.datamodel.render.RendererPostProcessor;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.core.ESScopeClient;
import driven.common.util.IDUtil;
import driven.common.util.logging.DrivenLogger;
import driven.management.meta.ProcessType;
import driven.server.DrivenSession;
import driven.server.util.VisibilityConfigProvider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("data")
@Produces("application/json")
@RequestScoped
public class Data {

    final ESScopeClient client;
    final UriInfo uriInfo;
    final VisibilityConfigProvider visibilityConfigProvider;
    final DrivenSession session;


    @Inject
    public Data(ESClientProvider clientProvider, @Context UriInfo uriInfo,
                VisibilityConfigProvider visibilityConfigProvider, DrivenSession session) {
        this.client = new ESScopeClient(clientProvider);
        this.uriInfo = uriInfo;
        this.visibilityConfigProvider = visibilityConfigProvider;
        this.session = session;
    }

    @GET
    @Path("{id}")
    public Response getApp(@PathParam("id") String id) {
        return getRawData(id);
    }

    /**
     * The reply map is ordered: _id, _type, the child URL set when the type has a child type, then
     * _source. An invalid id or unknown type answers 404 with a text body, a missing or empty
     * source 404 without one, and any exception 500.
     */
    @SuppressWarnings({"unchecked"})
    public Response getRawData(String id) {
        try {
            if (!IDUtil.validID(id)) {
                return Response.status(Response.Status.NOT_FOUND).entity("404 Not Found").build();
            }
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            ProcessType type = client.getType(id);
            map.put("_id", id);
            map.put("_type", type);

            if (type == null) {
                return Response.status(Response.Status.NOT_FOUND).entity("404 Not Found").build();
            }

            ProcessType childType = type.getChild();
            if (childType != null) {
                Set<String> parentIds = new TreeSet<String>();
                parentIds.add(id);

                Set<String> childIds = client.findChildIDsFromParentIDs(childType, parentIds);

                // convert to URLs
                Set<String> urls = new TreeSet<String>();
                for (String childId : childIds) {
                    // Each URL is the base URI, this request's first path segment, a slash and the
                    // child id; for a child abc under data it ends in data/abc. The TreeSet keeps
                    // the URLs sorted and unique under the key _<childType>s.
                    urls.add(uriInfo.getBaseUri().toString() + uriInfo.getPathSegments().get(0) + "/" + childId);
                }
                map.put("_" + childType.name() + "s", urls);
            }

            Map<String, Object> source = client.getRawSourceMap(type, id);
            if (source == null || source.isEmpty()) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            RenderContext context = new RenderContext(null, session.getUser(),
                    session.getTeams(), visibilityConfigProvider.get(), null, false, false, true,
                    false, null,  0);
            context.setAppId(findAppID(type, id, source));
            new RendererPostProcessor(client.getESClientProvider(), context).process(source);
            map.put("_source", source);

            return Response.ok(map).build();
        } catch (Exception exception) {
            DrivenLogger.LOG.error("error getting raw source for {}", id, exception);
            return Response.serverError().build();
        }
    }

    /**
     * An app is its own app; otherwise this returns the id of the first entry of the source's
     * parents list whose type is app. It gives null when there is no parents key or no app entry,
     * and each parents entry must be a map.
     */
    String findAppID(ProcessType type, String id, Map source) {
        if (type.equals(ProcessType.app)) {
            return id;
        }
        if (source.containsKey("parents")) {
            List parents = (List) source.get("parents");
            for (Object parent : parents) {
                Map map = (Map) parent;
                if ("app".equals(map.get("type"))) {
                    return (String) map.get("id");
                }
            }
        }
        return null;
    }
}
