/*
 * A user account whose package-private fields are filled by UserBuilder in the same package and
 * read only through getters. The stored document type follows isExternal: external users go under
 * "ExternalUser", all others under the type Entity gives. EMPTY is one shared user with no id and
 * every field unset.
 */
package driven.management.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

/**
 * A user account. The password holds the hash made by UserBuilder.withPassword. Users managed by an
 * external directory are stored under their own document type.
 */
public class User extends Entity {

    public static final User EMPTY = new User();

    static final String EXTERNAL_TYPE = "ExternalUser";

    String name;
    String email;
    String password;
    boolean isAdmin;
    /**
     * Boxed, so these stay null until set, whereas isAdmin and isExternal start as false.
     */
    Boolean mustChangePassword;
    Boolean deactivated;
    boolean isExternal;
    Date created;
    Date modified;
    Date lastLogin;

    User() {
        super(null);
    }

    /**
     * JsonIgnore keeps the document type out of the user's serialized JSON.
     */
    @Override
    @JsonIgnore
    public String getESDocumentType() {
        return isExternal ? EXTERNAL_TYPE : super.getESDocumentType();
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public boolean getIsAdmin() {
        return isAdmin;
    }

    public Boolean getMustChangePassword() {
        return mustChangePassword;
    }

    public Boolean getDeactivated() {
        return deactivated;
    }

    public boolean getIsExternal() {
        return isExternal;
    }

    public Date getCreated() {
        return created;
    }

    public Date getModified() {
        return modified;
    }

    public Date getLastLogin() {
        return lastLogin;
    }
}
