package driven.server.filter;

import driven.common.http.filter.AbstractHttpFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends a request for the site root to the default page.
 */
public class DefaultPageRedirect extends AbstractHttpFilter {

	public static final String DEFAULT_PAGE = "/index.html";

	@Override
	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException {
		response.sendRedirect(DEFAULT_PAGE);
	}
}
