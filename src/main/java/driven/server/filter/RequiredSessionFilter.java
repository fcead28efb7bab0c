/*
 * Reads the session requirement once at construction; when it is off, every request passes
 * straight on. The user is looked up under the User class name, the same key the other access
 * checks use.
 */
package driven.server.filter;

import com.google.inject.Inject;

import driven.common.DrivenProps;
import driven.common.http.filter.AbstractHttpFilter;
import driven.common.util.logging.DrivenLogger;
import driven.management.entity.User;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * When user sessions are required, rejects requests without a non-empty
 * user in the session with a 401 and invalidates the session.
 */
public class RequiredSessionFilter extends AbstractHttpFilter
{
    final boolean requireUserSession;

    @Inject
    public RequiredSessionFilter(DrivenProps props)
    {
        requireUserSession = props.getRequiresHttpSessionEnabled();
    }

    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws
            IOException, ServletException
    {
        if (requireUserSession)
        {
            // getSession() creates a session if the request has none; that session holds no user
            // and is invalidated below.
            final User u = (User) request.getSession().getAttribute(User.class.getName());

            if (u == null || u.isEmpty())
            {
                request.getSession().invalidate();
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                DrivenLogger.LOG.warn("unauthorized access");
                // Returning skips chain.doFilter, so the request goes no further.
                return;
            }
        }

        chain.doFilter(request, response);
    }
}
