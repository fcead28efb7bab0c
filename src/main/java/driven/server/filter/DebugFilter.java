package driven.server.filter;

import driven.common.http.filter.AbstractHttpFilter;
import driven.common.util.DebugFlags;
import driven.common.util.ThrowableUtil;
import driven.common.util.logging.DrivenLogger;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stores the debug flags for the request in the session before the rest of the chain runs.
 */
public class DebugFilter extends AbstractHttpFilter {

	@Override
	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		final String httpAttributeName = DebugFlags.HTTP_ATTRIBUTE_NAME;
		try {
			// set the default set of flags prior to any parsing.  the next section will update the debug flags if any are present within
			// the request.
			DebugFlags debugFlags = DebugFlags.DEFAULT;
			// optionally disable debugFlags if requested or session.  this enables the user to restore a session to its default state.
			if (request.getParameter("drivenDebugClear") == null && request.isRequestedSessionIdValid()) {
				// parse debug flags if present on the request
				debugFlags = DebugFlags.build(request.getParameterMap(), (DebugFlags)request.getAttribute(httpAttributeName));
			}
			// set the debug parameters for this request
			request.getSession().setAttribute(httpAttributeName, debugFlags);
			
		} catch(Throwable throwable) {
			// handle jvm error gracefully and propagate upward
			ThrowableUtil.propagateIfVME(throwable);
			// just log parse error and continue with default set of debug flags
			DrivenLogger.LOG.error("unable to build debug parameters", throwable);
			// Any parse failure falls back to the default flags instead of failing the request. VM
			// errors are rethrown first.
			request.getSession().setAttribute(httpAttributeName, DebugFlags.DEFAULT);
		}
		// process next in chain
		chain.doFilter(request, response);
	}

	
}
