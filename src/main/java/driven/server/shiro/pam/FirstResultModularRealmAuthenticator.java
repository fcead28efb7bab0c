/*
 * Authenticates a token against several realms in turn and returns as soon as one yields
 * principals, so realm order decides which account wins. It calls the strategy hooks around each
 * attempt as the Shiro base class does, and passes every caught exception to afterAttempt. A
 * CommunicationException cause is rethrown at once as an AuthenticationException, which skips
 * afterAllAttempts. Any other failure that is not a credentials error moves on to the next realm.
 */
package driven.server.shiro.pam;

import driven.common.util.ThrowableUtil;
import driven.common.util.logging.DrivenLogger;

import java.util.Collection;

import javax.naming.CommunicationException;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.CredentialsException;
import org.apache.shiro.authc.pam.AuthenticationStrategy;
import org.apache.shiro.authc.pam.ModularRealmAuthenticator;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.util.CollectionUtils;

/**
 * Same as shiro ModularRealmAuthenticator, but using first valid result instead of at least one authentication result.  
 * Stops at the first CredentialsException.
 */
public class FirstResultModularRealmAuthenticator extends ModularRealmAuthenticator {

	protected AuthenticationInfo doMultiRealmAuthentication(Collection<Realm> realms, AuthenticationToken token) {

		AuthenticationStrategy strategy = getAuthenticationStrategy();

		AuthenticationInfo aggregate = strategy.beforeAllAttempts(realms, token);

		if (DrivenLogger.LOG.isTraceEnabled()) {
			DrivenLogger.LOG.trace("Iterating through {} realms for PAM authentication", realms.size());
		}

		for (Realm realm : realms) {

			aggregate = strategy.beforeAttempt(realm, token, aggregate);

			if (realm.supports(token)) {

				DrivenLogger.LOG.trace("Attempting to authenticate token [{}] using realm [{}]", token, realm);

				AuthenticationInfo info = null;

				Throwable t = null;
				try {
					// Every throwable is caught so one failing realm does not end the loop;
					// ThrowableUtil.propagateIfVME gets the first chance to rethrow it before it
					// is recorded.
					info = realm.getAuthenticationInfo(token);
				} catch (Throwable throwable) {
					ThrowableUtil.propagateIfVME(throwable);
					t = throwable;
					if (DrivenLogger.LOG.isDebugEnabled()) {
						DrivenLogger.LOG.debug("Realm [{}] threw an exception during a multi-realm authentication attempt:", realm);
					}
				}

				aggregate = strategy.afterAttempt(realm, token, info, aggregate, t);
				if (t != null) {
					// A credentials failure ends the loop but still reaches afterAllAttempts; for
					// example, an IncorrectCredentialsException from the first realm means the
					// second realm is never asked.
					if (t instanceof CredentialsException) {
						break;
					} else if (t.getCause() instanceof CommunicationException) {
						throw new AuthenticationException(t.getCause());
					}
				}
				// Success is judged on the aggregate that afterAttempt has just merged this
				// realm's result into; null or empty principals keep the loop going.
				if (aggregate != null && !CollectionUtils.isEmpty(aggregate.getPrincipals()))
					break;
			} else {
				DrivenLogger.LOG.debug("Realm [{}] does not support token {}.  Skipping realm.", realm, token);
			}
		}

		aggregate = strategy.afterAllAttempts(token, aggregate);

		return aggregate;
	}

}
