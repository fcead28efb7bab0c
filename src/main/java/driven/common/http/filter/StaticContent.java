package driven.common.http.filter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/** Serves the web app's static pages from the class path under "webapp/"; a missing file answers 404. */
public class StaticContent extends AbstractHttpFilter {
	public static final String CLASSPATH_ROOT = "webapp";

	static final List<String> TYPES = Arrays.asList("html", "htm", "js", "css", "png", "jpg", "jpeg", "gif", "ico", "svg",
			"woff", "woff2", "ttf", "eot");

	/** The file extensions served. */
	public static List<String> types() {
		return TYPES;
	}

	@Override
	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		// servlet path and path info are decoded and normalized by the container
		String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
		// filters are mapped on the request's own path: one that differs, once decoded, (//, /./, ..)
		// is sent to its normal form, so the filters of that page, such as the licence check, apply
		if (!URI.create(request.getRequestURI()).getPath().equals(request.getContextPath() + path)) {
			response.sendRedirect(request.getContextPath() + path);
			return;
		}
		URL resource = StaticContent.class.getClassLoader().getResource(CLASSPATH_ROOT + path);
		if (resource == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String mimeType = request.getServletContext().getMimeType(path);
		if (mimeType != null)
			response.setContentType(mimeType);
		try (InputStream in = resource.openStream()) {
			IOUtils.copy(in, response.getOutputStream());
		}
	}
}
