/*
 * Servlet filter that checks the license on every request. If the license verifies and, outside
 * cloud mode, the count of app instances started since the license's notBefore date does not
 * exceed an optional maxCount stored in the license extras, the request continues. Any exception
 * in these checks is logged. The session is then invalidated and the client redirected to the
 * license page only if service.find() returns false; otherwise the request still continues.
 */
package driven.server.filter;

import driven.common.DrivenProps;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.core.ESCascadingIndexClient;
import driven.common.http.filter.AbstractHttpFilter;
import driven.common.util.logging.DrivenLogger;
import driven.management.meta.ProcessType;
import driven.server.license.LicenseService;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.java.truelicense.core.License;

import org.elasticsearch.action.count.CountResponse;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilders;

public class LicenseFilter extends AbstractHttpFilter {

	public static final String REDIRECT = "/license.html";
	final LicenseService service;
	final ESCascadingIndexClient client;
    private final DrivenProps drivenProps;

	@Inject
	public LicenseFilter(final LicenseService service, final ESClientProvider clientProvider, final DrivenProps drivenProps) {
		this.service = service;
		this.client = new ESCascadingIndexClient(clientProvider);
        this.drivenProps = drivenProps;
    }

	@Override
	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		try {
			// Anything thrown here, or by the count steps below, is handled by the catch at the
			// end.
			this.service.verify();

            // do not check for extra constraints in cloud mode
            if (drivenProps.isCloud()) {
                // Cloud mode skips only the count limit; the verify call above has already run.
                chain.doFilter(request, response);
                return;
            }

			final License license = this.service.view();
            // see if we have extra max count constraints configured
            final Object extra = this.service.view().getExtra();
            if (extra instanceof Map) {
                final Map map = (Map)extra;
                if (map.containsKey("maxCount")) {
                    // Goes through String so any numeric type or text converts: an Integer 50
                    // becomes 50L. Text that is not a number throws NumberFormatException, which
                    // the catch handles.
                    final Long maxCount = Long.valueOf(String.valueOf(map.get("maxCount")));
                    final Date periodStart = license.getNotBefore();
                    // check if current number of instances is bigger than allowed (in the valid period of the license)
                    final CountResponse countResponse = client.getClient()
                            .prepareCount(client.indexAlias())
                            .setTypes(new String[] {ProcessType.app.name()})
                            .setQuery(QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), FilterBuilders.rangeFilter("startTime").gt(periodStart.getTime())))
                            .execute()
                            .actionGet();
                    final long currentCount = countResponse.getCount();
                    DrivenLogger.LOG.debug("max app count per period = {}, current count = {}", maxCount, countResponse.getCount());
                    // The limit is exclusive: with maxCount 50, a count of 50 passes and 51 fails.
                    if (currentCount > maxCount) {
                        throw new Exception(String.format("Max application count (%d) exceeded", maxCount));
                    }
                }
            }
		} catch(Exception exception) {
			DrivenLogger.LOG.error(exception.getLocalizedMessage());
			// Returns early only when find() is false. When it is true the method falls through to
			// the chain call below.
			if (!this.service.find()) {
				request.getSession().invalidate();
				response.sendRedirect(REDIRECT);
				return;
			}
		}
		chain.doFilter(request, response);
	}


}
