/*
 * Searches an LDAP directory for users and returns their name, email and organizational-unit
 * values. The constructor builds one JNDI environment from the configuration, and each search
 * opens a fresh context on it, runs a subtree search under the configured base DN and closes the
 * context. fetchEmailAttribute and searchByToken only differ in the filter they build. User input
 * is escaped before it is placed in either filter. Errors from the directory come back as
 * DrivenCheckedException.
 */
package driven.server.external;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import driven.common.DrivenCheckedException;
import driven.common.DrivenProps;
import driven.common.util.logging.DrivenLogger;
import driven.server.shiro.AuthenticationRealms;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.commons.lang.StringUtils;

@Singleton
public class LDAPLookup {

    /**
     * JNDI environment shared by every search; it is filled once in the constructor and handed out
     * live by getEnvProperties.
     */
    private Hashtable<String,Object> env = new Hashtable<>();
    public static final String LDAP_ENV_PROPS_PREFIX = "driven.ldap.env.";
    private boolean ldapInUse;
    private String usernameAttribute;
    private String emailAttribute;
    private String ouAttribute;
    private String searchBaseDn;

    @Inject
    public LDAPLookup(DrivenProps props)
    {
        // LDAP counts as in use only when the configured authentication realms include the ldap
        // realm name.
        this.ldapInUse = props.getAuthenticationRealms().contains(AuthenticationRealms.ldap.name());
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // Copies each configured key under the prefix with the prefix removed, so
        // driven.ldap.env.java.naming.provider.url becomes java.naming.provider.url. Because this
        // runs after the factory is set, a configured key of the same name replaces it.
        for (Map.Entry<String,String> prop : props.resolvePropertiesSubset(LDAP_ENV_PROPS_PREFIX).entrySet()) {
            env.put(prop.getKey().substring(LDAP_ENV_PROPS_PREFIX.length()), prop.getValue());
        }
        this.searchBaseDn = props.getLdapSearchBaseDn();
        this.usernameAttribute = props.getLdapUsernameAttribute();
        this.emailAttribute = props.getLdapEmailAttribute();
        this.ouAttribute = props.getLdapOUAttribute();
    }

    /**
     * Returns the table itself, so changes made by a caller affect later searches.
     */
    public Map<String,Object> getEnvProperties()
    {
        return this.env;
    }

    public boolean isLdapInUse()
    {
        return this.ldapInUse;
    }

    /**
     * Returns null when no email attribute is configured. Otherwise it searches for an exact
     * username match and returns the email of the first result, or null when nothing matches.
     */
    public String fetchEmailAttribute(String username) throws DrivenCheckedException
    {
        if (StringUtils.isBlank(this.emailAttribute)) {
            return null;
        }

        List<LookupResultEntry> userAttributes = lookupUsersAttributes(this.usernameAttribute + "=" + escapeFilterValue(username));
        return !userAttributes.isEmpty() ? userAttributes.get(0).getEmail() : null;
    }

    /**
     * Builds a substring filter from the escaped token. With username attribute uid, email
     * attribute mail, no OU attribute and the token ab, the filter is (|(uid=*ab*)(mail=*ab*)).
     * Without an email attribute only the username is matched, and the OU attribute is matched
     * only when email is also configured.
     */
    public List<LookupResultEntry> searchByToken(String token) throws DrivenCheckedException
    {
        String escapedToken = escapeFilterValue(token);
        String filter = StringUtils.isBlank(this.emailAttribute)
                ? this.usernameAttribute + "=*" + escapedToken + "*"
                : "(|" +
                "(" + this.usernameAttribute + "=*" + escapedToken + "*)" +
                "(" + this.emailAttribute + "=*" + escapedToken + "*)" +
                (StringUtils.isBlank(this.ouAttribute)
                        ? ""
                        : "(" + this.ouAttribute + "=*" + escapedToken + "*)") +
                ")";
        return lookupUsersAttributes(filter);
    }

    // escapes characters with special meaning in LDAP search filters
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': escaped.append("\\5c"); break;
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\0': escaped.append("\\00"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Opens a context, searches the whole subtree under the base DN and asks only for the three
     * configured attributes. Each hit becomes one entry. The email is null when its attribute is
     * not configured, and the OU list is null in that case too.
     */
    private List<LookupResultEntry> lookupUsersAttributes(String filter) throws DrivenCheckedException {

        List<LookupResultEntry> result = new ArrayList<LookupResultEntry>();
        LdapContext ctx = null;
        try {
            ctx = new InitialLdapContext(this.env, null);
            SearchControls constraints = new SearchControls();
            constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
            constraints.setReturningAttributes(new String [] {this.usernameAttribute, this.emailAttribute, this.ouAttribute});
            NamingEnumeration<?> answer = ctx.search(this.searchBaseDn, filter, constraints);
            while(answer.hasMore()){
                SearchResult sr = (SearchResult)answer.next();
                Attributes attrs = sr.getAttributes();
                String name = getAttributeStringValueOrNull(attrs.get(this.usernameAttribute));
                String email = StringUtils.isNotBlank(this.emailAttribute)
                        ? getAttributeStringValueOrNull(attrs.get(this.emailAttribute))
                        : null;
                List<String> ous = StringUtils.isNotBlank(this.ouAttribute)
                        ? getAttributeStringValuesOrNull(attrs.get(this.ouAttribute))
                        : null;
                LookupResultEntry entry = new LookupResultEntry(name, email, ous);
                result.add(entry);
            }
        } catch (NamingException exception) {
            DrivenLogger.LOG.error("exception while retrieving User Attributes from LDAP context. ",exception);
            // Wraps the failure so callers get the checked type; any results gathered before the
            // failure are dropped.
            throw new DrivenCheckedException("Error while loading user attributes from LDAP",exception);
        } finally {
            // Runs whether or not the search worked, so every context opened by this method is
            // closed. A failed close is only logged.
            try {
                if (ctx !=null) {
                    ctx.close();
                }
            } catch (NamingException e) {
                DrivenLogger.LOG.error("exception while closing LDAP context. ",e);
            }
        }

        return result;

    }

    private String getAttributeStringValueOrNull(Attribute attribute) throws NamingException {
        // Uses only the first value of a multi-valued attribute, and gives null when the attribute
        // is absent or has no values.
        return attribute != null && attribute.size() > 0 ? attribute.get().toString() : null;
    }

    /**
     * Collects every value in order. An absent attribute gives an empty list, never null.
     */
    private List<String> getAttributeStringValuesOrNull(Attribute attribute) throws NamingException {
        List<String> res = new ArrayList<String>();
        if (attribute != null) {
            for (int i = 0; i < attribute.size(); i++) {
                res.add(attribute.get(i).toString());
            }
        }
        return res;
    }

}
