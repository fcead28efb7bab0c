/*
 * Rejects every request with 503 while ServerStatusManager reports the server offline, and the
 * message names the current status. Otherwise the request passes down the chain unchanged.
 */
package driven.server.filter;

import com.google.inject.Inject;

import driven.common.http.filter.AbstractHttpFilter;
import driven.server.management.ServerStatusManager;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers 503 while the server is offline; otherwise the request goes on.
 */
public class ServerStatusFilter extends AbstractHttpFilter {

	final ServerStatusManager serverStatusManager;

	@Inject
	public ServerStatusFilter(ServerStatusManager serverStatusManager) {
		this.serverStatusManager = serverStatusManager;
	}

	@Override
	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		// The status is checked on each request, so a change takes effect with the next request.
		if (serverStatusManager.isOffline()) {
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "server is " + serverStatusManager.getServerStatus());
			return;
		}
		chain.doFilter(request, response);
	}
}
