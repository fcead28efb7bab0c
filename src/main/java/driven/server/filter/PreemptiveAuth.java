/*
 * Servlet filter that authenticates requests carrying credentials in the Authorization header and,
 * on success, stores the User in the session under the User class name. Users are loaded by name
 * through a cache whose entries expire ten minutes after last access. A password mismatch forces
 * one reload to catch password changes. Any credential failure invalidates the session and answers
 * 401 without calling the rest of the chain. Requests without the header pass through unchanged.
 */
package driven.server.filter;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import driven.common.datamodel.entity.UserValidator;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.entity.UserClient;
import driven.common.http.auth.DrivenAuthorizationReader;
import driven.common.http.filter.AbstractHttpFilter;
import driven.common.util.logging.DrivenLogger;
import driven.management.entity.User;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PreemptiveAuth extends AbstractHttpFilter {

	final UserClient client;
	final LoadingCache<String, User> userCache;

	@Inject
	public PreemptiveAuth(ESClientProvider clientProvider) {
		// The anonymous loader reads the client field only when a lookup happens. By then the
		// constructor has assigned it on the following line.
		this.userCache = CacheBuilder.newBuilder()
				.expireAfterAccess(10, TimeUnit.MINUTES)
				.build(new CacheLoader<String, User>() {
							public User load(String name) throws Exception {
								return client.named(name);
							}
				});
		this.client = new UserClient(clientProvider);
	}


	@Override
	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		final DrivenAuthorizationReader auth = new DrivenAuthorizationReader(request);
		if (auth.hasHeader()) {
			if (!auth.isValid()) {
				DrivenLogger.LOG.warn("invalid credentials");
				invalidateSession(request, response);
				return;						
			}
			// getUnchecked runs the loader on a miss and rethrows any loader failure unchecked. An
			// unknown name yields a user whose isEmpty is true.
			User user = this.userCache.getUnchecked(auth.getUsername());
			if (user.isEmpty()) {
				DrivenLogger.LOG.warn("user '{}' does not exist", auth.getUsername());
				invalidateSession(request, response);
				return;						
			}
			if (!UserValidator.validatePassword(user, auth.getPassword())) {
				// it may be the user's password has been changed, invalidate our cache and try
				// again one more time 
                this.userCache.invalidate(auth.getUsername());
				user = this.userCache.getUnchecked(auth.getUsername());
				if (!UserValidator.validatePassword(user, auth.getPassword())) {
					DrivenLogger.LOG.error("password for user '{}' is incorrect", user.getName());
					// Evicts the entry again so the next attempt reloads the user instead of using
					// the copy that just failed.
					this.userCache.invalidate(auth.getUsername());
					invalidateSession(request, response);
					return;						
				}
			}
			// credentials are good, set user object in the session
			request.getSession().setAttribute(User.class.getName(), user);
		} 
		// process next in chain
		chain.doFilter(request, response);
	}

	/**
	 * Invalidates the current session, creating one first if none exists, and sends a 401 error.
	 * Callers return right after, so the request goes no further down the chain.
	 */
	void invalidateSession(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.getSession().invalidate();
		response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
	}


}
