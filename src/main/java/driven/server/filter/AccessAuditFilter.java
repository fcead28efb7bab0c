/*
 * Servlet filter that writes one comma-separated audit line per request before passing the request
 * on. Logging happens when auditing is enabled or the server runs in dev mode; otherwise the
 * request passes through untouched. The line goes to the logger named AUDIT_LOG, which lets
 * logging configuration route it apart from other output.
 */
package driven.server.filter;

import com.google.common.base.Joiner;
import com.google.inject.Inject;

import driven.common.DrivenProps;
import driven.common.http.filter.AbstractHttpFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessAuditFilter extends AbstractHttpFilter {

    final private DrivenProps drivenProps;
    final private Logger AUDIT_LOG = LoggerFactory.getLogger("AUDIT_LOG");
    final private String MESSAGE_DELIM = ",";


    @Inject
    public AccessAuditFilter(DrivenProps drivenProps) {
        this.drivenProps = drivenProps;
    }

    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        if (this.drivenProps.isAuditEnabled() || this.drivenProps.isDevMode()) {
            // Logs before the chain runs, so requests that fail further down still leave an audit
            // line.
            AUDIT_LOG.info(getLogString(request));
        }
        chain.doFilter(request, response);
    }


    /**
     * Formatting log items as comma separated
     */
    public String getLogString(HttpServletRequest request) {
        // Field order is remote user, auth type, URI, query string, and nulls become empty text.
        // An anonymous request to /api/x?a=1 logs as ,,/api/x,a=1.
        Joiner joiner = Joiner.on(MESSAGE_DELIM).useForNull("");
        return joiner.join(request.getRemoteUser(),
                request.getAuthType(),
                request.getRequestURI(),
                request.getQueryString());
    }

}
