/*
 * Serves the license REST endpoints backed by LicenseService: reading the installed license after
 * verification, installing license text and uninstalling it. Reading also counts app documents in
 * the search index alias and adds that number to the license's extra map before returning it.
 */
package driven.server.rest;

import com.google.inject.servlet.RequestScoped;

import driven.DrivenException;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.core.ESCascadingIndexClient;
import driven.common.util.logging.DrivenLogger;
import driven.management.meta.ProcessType;
import driven.server.interceptor.RequiresSession;
import driven.server.interceptor.SessionType;
import driven.server.license.LicenseService;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.java.truelicense.core.License;
import net.java.truelicense.core.LicenseManagementException;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.index.query.QueryBuilders;

@Path("license")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@RequestScoped
public class LicenseHandler {

    final LicenseService licenseService;
    final ESCascadingIndexClient esCascadingIndexClient;

    private final static URI INDEX;
    private final static URI LICENSE_WITH_ERROR;

    static {
        // Fixed URIs are parsed once at class load; the checked URISyntaxException is rethrown
        // unchecked because a static initializer cannot throw checked exceptions.
        try {
            INDEX = new URI("/index.html");
            LICENSE_WITH_ERROR = new URI("/license.html?error=true");
        } catch (URISyntaxException exception) {
            throw new DrivenException(exception);
        }
    }

    @Inject
    public LicenseHandler(LicenseService licenseService, ESClientProvider client) {
        this.licenseService = licenseService;
        this.esCascadingIndexClient = new ESCascadingIndexClient(client);
    }

    /**
     * Verification runs first, so an invalid or missing license answers 404 instead of being
     * shown. On success the license gains an appsCount entry: the number of documents of type app
     * in the index alias.
     */
    @GET
    @SuppressWarnings("unchecked")
    public Response get() throws LicenseManagementException {
        try {
            licenseService.verify();
            License license = licenseService.view();

            long appsCount = esCascadingIndexClient.getClient().prepareCount(esCascadingIndexClient.indexAlias())
                    .setQuery(QueryBuilders.termQuery("_type", ProcessType.app)).execute().actionGet().getCount();
            // The extra map is created when absent so appsCount can be added; an existing extra is
            // cast to Map.
            if (license.getExtra() == null) {
                license.setExtra(new HashMap<String, Object>());
            }
            ((Map) license.getExtra()).put("appsCount", appsCount);

            return Response.ok(license).build();
        } catch (LicenseManagementException exception) {
            DrivenLogger.LOG.warn("error verifying license: {}", exception.getMessage());
        }
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    /**
     * Stores the posted license text and returns the license as now viewed. Blank text or a
     * license the service rejects gives 400, and any other failure gives 500.
     */
    @POST
    public Response post(Map<String, Object> params) {
        String licenseText = (String) params.get("license");
        if (StringUtils.isBlank(licenseText)) {
            DrivenLogger.LOG.warn("No License text provided");
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        try {
            licenseService.store(licenseText);
            License license = licenseService.view();
            DrivenLogger.LOG.info("installed license");
            return Response.ok(license).build();
        } catch (LicenseManagementException exception) {
            DrivenLogger.LOG.error(exception.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).build();
        } catch (Throwable other) {
            DrivenLogger.LOG.error("error installing license", other);
            return Response.serverError().build();
        }
    }

    /**
     * Admin-only uninstall. An Exception during removal is only logged, so the caller still gets
     * 204.
     */
    @POST
    @Path("/delete")
    @RequiresSession(SessionType.ADMIN)
    public Response delete() {
        try {
            licenseService.delete();
            DrivenLogger.LOG.info("uninstalled license");
        } catch (Exception exception) {
            DrivenLogger.LOG.error("error uninstalling license: {}", exception.getMessage());
        }
        return Response.noContent().build();
    }
}
