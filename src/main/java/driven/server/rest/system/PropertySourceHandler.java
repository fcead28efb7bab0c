/*
 * Serves two read-only configuration views under system/properties: the property sources as a
 * key-sorted map, and the sorted list of all configuration names.
 */
package driven.server.rest.system;

import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.common.DrivenProps;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Provides config read views.
 */
@Produces(MediaType.APPLICATION_JSON)
@Path(PropertySourceHandler.PATH)
@RequestScoped
public class PropertySourceHandler extends SystemEndpointHandler {

    public static final String PATH = "system/properties";
    public static final String PATH_SOURCES = "/sources";
    public static final String PATH_LIST_CONFIGS = "/propertylist";

    protected DrivenProps drivenProps;

    @Inject
    public PropertySourceHandler(final DrivenProps drivenProps) {
        this.drivenProps = drivenProps;
    }

    @GET
    @Path(PATH_SOURCES)
    public Response getPropertySources() {
        final Map<String, Object> response = new HashMap<>();

        // The TreeMap copy makes the sources appear ordered by key; their keys must be mutually
        // comparable, or the copy throws.
        final TreeMap<Object,Object> propTree = new TreeMap<>();
        propTree.putAll(drivenProps.getPropertySources());

        response.put("PropertySources", propTree);

        return Response.ok(response).build();
    }

    @GET
    @Path(PATH_LIST_CONFIGS)
    public Response getConfigList() {
        final Map<String, Object> response = new HashMap<>();

        final List<String> configNames = drivenProps.getAllConfigNames();
        // Sorts the list returned by getAllConfigNames in place, in natural string order. That
        // list must therefore be modifiable, since an unmodifiable list would make this throw.
        Collections.sort(configNames);

        response.put("PropertyNames", configNames);

        return Response.ok(response).build();
    }
}
