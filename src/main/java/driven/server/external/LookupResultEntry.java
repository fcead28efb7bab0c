/*
 * Holds the name, email and OU list of a single LDAP search result. Any field may be null: the OU
 * list is null when no OU attribute is configured, and empty when the entry has none.
 */
package driven.server.external;

import java.util.List;

public class LookupResultEntry {
    private String name;
    private String email;
    private List<String> organizationalUnits;

    public LookupResultEntry(String name, String email, List<String> ous) {
        this.name = name;
        this.email = email;
        this.organizationalUnits = ous;
    }

    public String getEmail() {
        return this.email;
    }

    public String getName() {
        return this.name;
    }

    public List<String> getOrganizationalUnits() {
        return this.organizationalUnits;
    }
}
