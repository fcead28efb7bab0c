/*
 * Servlet filter that, when host identification is switched on in the configuration, adds a
 * response header naming the server that handled the request. The hostname is looked up once at
 * construction and reused for every response.
 */
package driven.server.filter;

import com.google.inject.Inject;

import driven.common.DrivenProps;
import driven.common.http.filter.AbstractHttpFilter;
import driven.common.util.HostUtil;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DrivenIdentifierFilter extends AbstractHttpFilter {
	public static final String HOST_IDENTIFIER_HEADER = "X-DrivenHostname";

	private final boolean useIdentifier;
	/**
	 * Set to the initial value when identification is off. The header is written only when
	 * useIdentifier is true, so that value never reaches a response.
	 */
	private final String serverIdentifier;
	
	@Inject
	public DrivenIdentifierFilter(final DrivenProps drivenProps) {
		this.useIdentifier = drivenProps.useHostIdentifier();
		String hostname = "UNSET_HOST";
		if (this.useIdentifier) {
			hostname = HostUtil.getHostNameOrUnknown();
		}
		this.serverIdentifier = hostname;
	}
	
	@Override
	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		if (this.useIdentifier) {
			// The header is set before the chain runs, while the response is normally not yet
			// committed.
			response.setHeader(HOST_IDENTIFIER_HEADER, this.serverIdentifier);
		}
		chain.doFilter(request, response);
	}
	

}
