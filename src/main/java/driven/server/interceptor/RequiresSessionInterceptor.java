/*
 * Guards methods annotated with RequiresSession: before each call it reads the annotation's
 * session type and checks the user stored in the current request's session. On failure it writes a
 * 401 or 403 to the current response and returns null instead of running the method.
 */
package driven.server.interceptor;

import com.google.inject.Inject;
import com.google.inject.Provider;

import driven.common.util.logging.DrivenLogger;
import driven.management.entity.User;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class RequiresSessionInterceptor implements MethodInterceptor
{
    /**
     * The providers are resolved on every invoke, so each call gets the request and response
     * current at that moment rather than ones fixed at injection.
     */
    final Provider<HttpServletRequest> requestProvider;
    final Provider<HttpServletResponse> responseProvider;

    @Inject
    public RequiresSessionInterceptor(Provider<HttpServletRequest> requestProvider,
                                      Provider<HttpServletResponse> responseProvider)
    {
        this.requestProvider = requestProvider;
        this.responseProvider = responseProvider;
    }

    @Override
    public Object invoke(MethodInvocation method) throws Throwable
    {
        // The method must carry RequiresSession; without it, annotation is null and reading
        // value() throws.
        final RequiresSession annotation = method.getMethod().getAnnotation(RequiresSession.class);

        final SessionType required = annotation.value();
        // ANY skips every check. Any other type needs a non-empty session user, and ADMIN also
        // needs the admin flag.
        switch (required)
        {
            case ANY:
                break;

            default:
                final HttpServletRequest servletRequest = requestProvider.get();
                final User user = (User) servletRequest.getSession().getAttribute(User.class.getName());
                if (user == null || user.isEmpty())
                {
                    preemptiveUnauthorizedResponse(responseProvider);
                    DrivenLogger.LOG.warn("method requires session: {}", method.getMethod().getName());
                    // Returning null means the intercepted method never runs; its caller receives
                    // null, while the response already holds the 401.
                    return null;
                }

                if (required == SessionType.ADMIN && !(user.getIsAdmin()))
                {
                    preemptiveForbiddenResponse(responseProvider);
                    DrivenLogger.LOG.warn("invalid credentials for method: {}", method.getMethod());
                    return null;
                }
                break;
        }

        return method.proceed();
    }

    private void preemptiveUnauthorizedResponse(Provider<HttpServletResponse> responseProvider) throws IOException
    {
        final HttpServletResponse response = responseProvider.get();
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    private void preemptiveForbiddenResponse(Provider<HttpServletResponse> responseProvider) throws IOException
    {
        final HttpServletResponse response = responseProvider.get();
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
    }
}
