/*
 * Makes every successful login end with an account User as its principal. The authenticator calls
 * beforeAllAttempts to get an empty aggregate, and the per-attempt hooks inherited from
 * AtLeastOneSuccessfulStrategy merge realm results into it. afterAllAttempts then fails the login
 * when nothing was merged. When no realm supplied a User, the primary principal is treated as an
 * external user name. That account is loaded or created through the shared EntityManager, its
 * e-mail is refreshed through LDAPLookup, and it replaces all other principals.
 */
package driven.server.shiro.pam;

import com.google.inject.Inject;

import driven.DrivenException;
import driven.common.DrivenCheckedException;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.entity.EntityManager;
import driven.common.util.logging.DrivenLogger;
import driven.management.entity.User;
import driven.management.entity.UserBuilder;
import driven.server.external.LDAPLookup;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.pam.AtLeastOneSuccessfulStrategy;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.subject.SimplePrincipalCollection;

public class WithDrivenAccountStrategy extends AtLeastOneSuccessfulStrategy {
    final EntityManager manager;
    final LDAPLookup ldapLookup;

    @Inject
    public WithDrivenAccountStrategy(ESClientProvider clientProvider, LDAPLookup ldapLookup) {
        // One EntityManager per strategy instance, reused for every login it handles.
        this.manager = new EntityManager(clientProvider);
        this.ldapLookup = ldapLookup;
    }

    @Override
    public AuthenticationInfo beforeAllAttempts(final Collection<? extends Realm> realms,
                                                final AuthenticationToken token) throws AuthenticationException {
        return new SimpleAuthenticationInfo();
    }

    @Override
    public AuthenticationInfo afterAllAttempts(final AuthenticationToken token, AuthenticationInfo aggregate)
        throws AuthenticationException {
        // The superclass throws an AuthenticationException when the aggregate has no principals,
        // so the code below sees at least one principal.
        aggregate = super.afterAllAttempts(token, aggregate);
        final SimplePrincipalCollection principals = (SimplePrincipalCollection) aggregate.getPrincipals();
        User esUser = (User) principals.oneByType(User.class);
        if (esUser == null) {
            //get the driven account only by using the PrimaryPrincipal
            esUser = getOrCreateLoggedInUser((String) principals.getPrimaryPrincipal(), true);
            // Clearing first makes the User the only, and therefore primary, principal, recorded
            // under realm name driven.local.
            principals.clear();
            principals.add(esUser, "driven.local");
        }
        return aggregate;
    }

    /**
     * Internal user always exists in the cluster. external not.
     */
    private User getOrCreateLoggedInUser(String username, boolean external) {
        User user;
        if (!external)
            user = manager.userForName(username);
        else {

            String email =null;
            boolean emailResolved=false;
            // A failed lookup is only logged; emailResolved keeps it apart from a lookup that
            // found no address, so a failure never changes a stored e-mail.
            try {
                 email = ldapLookup.fetchEmailAttribute(username);
                 emailResolved=true;
            } catch (DrivenCheckedException e) {
                DrivenLogger.LOG.error("Unable to load email for external account {}",username,e);
            }

            user = manager.extUserForName(username);
            // An empty result means no external account exists yet; one is built with whatever
            // e-mail was found, possibly null, and saved, and a save IOException fails the login
            // as a DrivenException.
            if (user.isEmpty()) {
                user = UserBuilder.builder().withName(username).withEmail(email)
                    .markCreated().markModified().mustChangePassword(false)
                    .buildExternal();

                try {
                    manager.create(user);
                } catch (IOException e) {
                    throw new DrivenException(e);
                }
            }
            else if(emailResolved&&(email!=null ? !email.equals(user.getEmail()) : StringUtils.isNotBlank(user.getEmail())))
            {
                user = UserBuilder.builder().fromTemplate(user).withEmail(email).buildExternal();
            }
        }
        // Checked for both found and newly created accounts; a null flag counts as active, and the
        // exception fails the login from within afterAllAttempts.
        if (Boolean.TRUE.equals(user.getDeactivated())) {
            throw new AuthenticationException("disabled account");
        }

        return user;
    }
}
