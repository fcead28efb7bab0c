/*
 * Logs each request header with the session id when the switch is on, then always passes the
 * request down the chain.
 */
package driven.server.filter;

import driven.common.http.filter.AbstractHttpFilter;
import driven.common.util.logging.DrivenLogger;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Prints out HTTP request headers. 
 * Enabled with the system property driven.http.request.headers.
 */
public class RequestHeaders extends AbstractHttpFilter
{
    public static final String ENABLE_REQUEST_HEADER_LOGGING = "driven.http.request.headers";
    /**
     * Read once at class load. Boolean.getBoolean is true only when the property equals "true",
     * ignoring case, so later changes to the property have no effect.
     */
    private static final boolean enabled = Boolean.getBoolean(ENABLE_REQUEST_HEADER_LOGGING);
    
    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException
    {
        if (enabled)
        {
            // getSession() creates a session when none exists, so logging can start one.
            final String session = request.getSession().getId();
            
            for (final Enumeration<?> headerNames = request.getHeaderNames(); headerNames.hasMoreElements();)
            {
                final String elem = String.valueOf(headerNames.nextElement());
                // getHeader returns only the first value of a repeated header.
                DrivenLogger.LOG.info("{} :: {} = {}", session, elem, request.getHeader(elem));
            }
        }
        
        chain.doFilter(request, response);
    }
}
