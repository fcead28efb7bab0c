/*
 * Servlet filter that sets an Expires header on requests whose URI ends in one of the configured
 * file extensions. The expiry time is the current time plus a configured delta in milliseconds.
 * The enabled flag, extension set and delta are read once at construction.
 */
package driven.server.filter;

import com.google.inject.Inject;

import driven.common.DrivenProps;
import driven.common.http.filter.AbstractHttpFilter;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.utils.DateUtils;

public class ExpiresFilter extends AbstractHttpFilter {

	static final String EXPIRES = "Expires";
	final Set<String> expirable;
	final boolean enabled;
	final long expiresDelta;
	
	@Inject
	public ExpiresFilter(final DrivenProps props) {
		this.enabled = props.isExpiresEnabled();
		this.expirable = props.getExpiresTypes();
		this.expiresDelta = props.getExpiresDelta();
	}
	
	@Override
	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		String path = request.getRequestURI();
		// The check dot > 0 ignores a dot at position 0. The extension is everything after the
		// last dot, so /js/app.min.js yields js.
		int dot = path.lastIndexOf(".");
		if (dot > 0) {
			String ext = path.substring(dot);
			// Drops the leading dot. A URI ending in a dot leaves just the dot, which only matches
			// if a dot is configured as a type.
			String type = (ext != null && ext.length() > 1) ? ext.substring(1) : ext;
			if (this.enabled && this.expirable.contains(type)) {
				// The delta is added to the current epoch milliseconds. A delta of 3600000 gives a
				// date one hour ahead.
				String date = DateUtils.formatDate(new Date(System.currentTimeMillis() + this.expiresDelta), "EEE, dd MMM yyyy HH:mm:ss zzz");
				response.setHeader(EXPIRES, date);
			}
		}
		chain.doFilter(request, response);
	}

}
