/*
 * Builds and installs the process-wide Shiro security manager when the object is constructed. It
 * reads the comma-separated realms setting in order, adding an ESRealm for internal and a JNDI
 * LDAP realm for ldap. That order matters because the authenticator stops at the first realm that
 * yields principals. The injected manager then gets a FirstResultModularRealmAuthenticator with
 * WithDrivenAccountStrategy, plus the realm list, and is registered with SecurityUtils.
 */
package driven.server.shiro;

import com.google.inject.Inject;

import driven.common.DrivenProps;
import driven.common.es.client.ESClientProvider;
import driven.common.util.logging.DrivenLogger;
import driven.server.external.LDAPLookup;
import driven.server.shiro.pam.FirstResultModularRealmAuthenticator;
import driven.server.shiro.pam.WithDrivenAccountStrategy;
import driven.server.shiro.realms.ESRealm;

import java.util.ArrayList;
import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.pam.ModularRealmAuthenticator;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.realm.ldap.JndiLdapContextFactory;
import org.apache.shiro.realm.ldap.JndiLdapRealm;
import org.apache.shiro.web.mgt.WebSecurityManager;

public class ShiroInitializer {
    @Inject
    public ShiroInitializer(final DrivenProps props,final LDAPLookup ldapLookup,
                            final ESClientProvider clientProvider,final WebSecurityManager securityManager) {
        DrivenLogger.LOG.debug("authentication realms: " + props.getAuthenticationRealms());
        List<Realm> realms = new ArrayList<Realm>();
        // Entries are not trimmed and valueOf is case-sensitive, so "internal, ldap" throws
        // IllegalArgumentException on " ldap".
        for (String realm : props.getAuthenticationRealms().split(",")) {
            switch (AuthenticationRealms.valueOf(realm)) {
                case internal:
                    realms.add(new ESRealm(clientProvider));
                    break;
                case ldap:
                    JndiLdapContextFactory ctxFactory = new JndiLdapContextFactory();
                    // The connection environment comes from the same LDAPLookup instance the
                    // strategy later uses to fetch e-mail addresses.
                    ctxFactory.setEnvironment(ldapLookup.getEnvProperties());

                    JndiLdapRealm realmLDAP = new JndiLdapRealm();
                    realmLDAP.setContextFactory(ctxFactory);
                    // Shiro substitutes the login name into the template's {0} to form the bind
                    // DN.
                    realmLDAP.setUserDnTemplate(props.getLdapUserDNTemplate());
                    realms.add(realmLDAP);
                    break;
            }
        }

        ModularRealmAuthenticator authenticator = new FirstResultModularRealmAuthenticator();
        // The authenticator is set before the realms so that setRealms hands the realm list to it;
        // both casts need the injected manager to be a DefaultSecurityManager.
        authenticator.setAuthenticationStrategy(new WithDrivenAccountStrategy(clientProvider,ldapLookup));

        ((DefaultSecurityManager) securityManager).setAuthenticator(authenticator);
        ((DefaultSecurityManager) securityManager).setRealms(realms);
        SecurityUtils.setSecurityManager(securityManager);
    }
}
