/*
 * Realm kinds the comma-separated authentication realms setting may name, spelled exactly.
 */
package driven.server.shiro;

public enum AuthenticationRealms {
    internal,
    ldap
}
