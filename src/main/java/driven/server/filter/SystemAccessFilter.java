/*
 * Decides through isAuthorized whether a request may reach the rest of the chain; a refused
 * request gets a 404 and loses its session. drivenProps is protected so that subclasses such as
 * the reindex filter can read it.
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

public class SystemAccessFilter extends AbstractHttpFilter
{
    protected final DrivenProps drivenProps;

    @Inject
    public SystemAccessFilter(DrivenProps drivenProps)
    {
        this.drivenProps = drivenProps;
    }

        @Override
        public void doFilter(HttpServletRequest request,
                        HttpServletResponse response, FilterChain chain)
                        throws IOException, ServletException
        {
                if (isAuthorized(request))
                {
                        chain.doFilter(request, response);
                }
                else
                {
                        request.getSession().invalidate();
                        // A refusal is answered with 404, so the caller sees the path reported as
                        // not found rather than as forbidden.
                        response.sendError(HttpServletResponse.SC_NOT_FOUND);
                        DrivenLogger.LOG.warn("unauthorized access to {}", request.getServletPath());
                }
        }

        public boolean isAuthorized(HttpServletRequest request)
        {
                User u;
                boolean authorized = false;
                u = (User) request.getSession().getAttribute(User.class.getName());
                // A container-authenticated remote user takes precedence: it must equal the system
                // user name, and the session user is then ignored. So remote user "x" with an
                // admin session user is still refused.
                if (request.getRemoteUser() != null)
                {
                        authorized = request.getRemoteUser().equals(drivenProps.getSystemUserName());
                }
                else
                {
                        if (u != null)
                        {
                                authorized = u.getIsAdmin();
                        }
                }

                // Dev mode grants access after both checks, whatever they found.
                if(drivenProps.isDevMode())
                {
                        authorized = true;
                }

                return authorized;

        }

}
