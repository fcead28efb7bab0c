/*
 * Servlet filter that, when enabled in the configuration, adds a public Cache-Control header with
 * a fixed max-age to every response. The flag and age are read once at construction.
 */
package driven.server.filter;

import driven.common.DrivenProps;
import driven.common.http.filter.AbstractHttpFilter;
import driven.common.util.logging.DrivenLogger;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpCacheControl extends AbstractHttpFilter {
	
	private final long maxAge;
	private final boolean enabled;
	
	@Inject
	public HttpCacheControl(final DrivenProps props) {
		this.enabled = props.getHttpCacheControlEnabled();
		this.maxAge = props.getHttpCacheControlMaxAge();
		DrivenLogger.LOG.debug("http cache control enabled {}", this.enabled);
		if (this.enabled) {
			DrivenLogger.LOG.debug("max age {} ms", this.maxAge);
		}
	}

	@Override
	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		if (this.enabled) {
			// The configured number goes into the directive unchanged: 3600 produces max-age=3600,
			// public. The header is added to every response regardless of path or type.
			response.setHeader("Cache-Control", String.format("max-age=%d, public", this.maxAge));
		}
		chain.doFilter(request, response);
	}

	
}
