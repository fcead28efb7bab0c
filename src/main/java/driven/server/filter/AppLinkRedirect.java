/*
 * Servlet filter that turns a short link of the form /apps/<appId>[/<flowId>] into a redirect to
 * the single-page UI's deep link. Before redirecting, the app id is checked for a valid format and
 * then for existence in the search index. A malformed id goes to the 410 page and an unknown id to
 * the 404 page. Requests whose path has no slash after the first character are passed down the
 * chain.
 */
package driven.server.filter;

import driven.common.es.client.ESClientProvider;
import driven.common.es.client.core.ESScopeClient;
import driven.common.es.query.scope.ScopeQueryParameters;
import driven.common.es.response.Result;
import driven.common.http.filter.AbstractHttpFilter;
import driven.common.util.IDUtil;
import driven.common.util.logging.DrivenLogger;
import driven.management.schema.ProcessSchema;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AppLinkRedirect extends AbstractHttpFilter {

	/**
	 * The app id fills %s; an accepted flow id is appended afterwards as an extra path segment.
	 */
	public static final String DEEP_LINK_PATTERN = "/index.html#/apps/%s";
	public static final String NOT_FOUND_PAGE = "/404.html";
	public static final String NEVER_WILL_BE_FOUND = "/410.html";
	
	private ESScopeClient esScopeClient;
	
	@Inject
	public AppLinkRedirect(ESClientProvider client) {
		this.esScopeClient = new ESScopeClient(client);
	}

    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        // if the request matches /apps/<appid>
        final String path = request.getServletPath();
        // A path counts as a link when it has a slash after the first character. The path is taken
        // to begin with a slash, so index 2 is the segment after the first.
        if (path != null && path.lastIndexOf("/") > 0) {
            // The limit of 4 keeps everything after the app id together: /apps/abc/def/ghi splits
            // into "", apps, abc and def/ghi, so the flow id def/ghi must still pass validID.
            final String[] parts = path.split("/", 4);
            final String appId = parts[2];
            // first check if app id is valid at all (else redirect to never-will-be-found page)
            if (!IDUtil.validID(appId)) {
                DrivenLogger.LOG.warn("invalid application id [{}]", appId);
                response.sendRedirect(NEVER_WILL_BE_FOUND);
                return;
            }
            // see if given app id is valid (else redirect to 404 page)
            if (!appExists(appId)) {
                DrivenLogger.LOG.warn("app id {} does not exist", appId);
                response.sendRedirect(NOT_FOUND_PAGE);
                return;
            }
            // optionally append a valid flow id
        	String flowId = (parts.length == 4)?parts[3]:null;
            String deepLink = String.format(DEEP_LINK_PATTERN, appId);
            // An invalid flow id is dropped silently, and the link then opens the app alone.
            if (flowId != null && IDUtil.validID(flowId)) {
        		deepLink = String.format("%s/%s", deepLink, flowId);
            }
        	DrivenLogger.LOG.debug("{} -> {}", path, deepLink);
            response.sendRedirect(deepLink);
            // The request never reaches the rest of the chain once a redirect is sent.
            return;
        }
    	chain.doFilter(request, response);
    }

	/**
	 * Queries the scope index for this single id, asking only for the id and name fields.
	 * include-null-status makes instances with no status count as well. Any result at all means
	 * the app exists.
	 */
	private boolean appExists(String id) {
		final Set<String> idCollection = new HashSet<>(1);
		idCollection.add(id);
		final ScopeQueryParameters query = new ScopeQueryParameters(idCollection, new String[] { ProcessSchema.Process.id, ProcessSchema.Process.name });
		query.getParams().add("include-null-status", "true");
		final Result result = esScopeClient.findAllInstances(query);
		return !result.isNoResults();
	}


}
