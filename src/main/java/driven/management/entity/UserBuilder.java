/*
 * Builds users by writing into the single User the builder holds, with each setter returning this
 * so calls chain. Passwords are hashed on entry through hash, which uses the one shared Shiro
 * DefaultPasswordService. reflectUpdateNotNull works apart from any builder and changes an already
 * stored user in place from a parameter map.
 */
package driven.management.entity;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.shiro.authc.credential.DefaultPasswordService;

/**
 * Builds User entities. Passwords are kept only as a salted hash in the Shiro crypt format, which
 * DefaultPasswordService.passwordsMatch checks.
 */
public class UserBuilder {

    public static final DefaultPasswordService PASSWORD_SERVICE = new DefaultPasswordService();

    /**
     * build returns this very object rather than a copy, so builder calls made after build still
     * change the returned user.
     */
    private final User user = new User();

    public static UserBuilder builder() {
        return new UserBuilder();
    }

    /**
     * Sets on the stored user every field named in params whose value is not null; names that are
     * no user field are passed over. A password is stored hashed.
     */
    public static void reflectUpdateNotNull(User stored, Map<String, Object> params) throws IOException {
        // Null values are dropped here so that a parameter sent as null leaves the stored value as
        // it was.
        Map<String, Object> update = new HashMap<>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() != null)
                update.put(entry.getKey(), entry.getValue());
        }
        // Jackson binds each remaining key onto the user's property of that name; with
        // FAIL_ON_UNKNOWN_PROPERTIES off, keys naming no user property are passed over instead of
        // failing.
        new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).updateValue(stored, update);
        // Runs after the mapping so the stored password ends as the hash of the given value;
        // String.valueOf turns a non-string such as 1234 into "1234" first.
        if (update.containsKey("password"))
            stored.password = hash(String.valueOf(update.get("password")));
    }

    /**
     * A null password stays null rather than being hashed. The service salts each hash, so hashing
     * one password twice gives two different strings, and checks must go through passwordsMatch.
     */
    static String hash(String password) {
        return password == null ? null : PASSWORD_SERVICE.encryptPassword(password);
    }

    /**
     * The password is copied as the template's hash, not hashed again.
     */
    public UserBuilder fromTemplate(User template) {
        user.id = template.id;
        user.name = template.name;
        user.email = template.email;
        user.password = template.password;
        user.isAdmin = template.isAdmin;
        user.mustChangePassword = template.mustChangePassword;
        user.deactivated = template.deactivated;
        user.isExternal = template.isExternal;
        user.created = template.created;
        user.modified = template.modified;
        user.lastLogin = template.lastLogin;
        return this;
    }

    public UserBuilder withId(String id) {
        user.id = id;
        return this;
    }

    public UserBuilder withName(String name) {
        user.name = name;
        return this;
    }

    public UserBuilder withEmail(String email) {
        user.email = email;
        return this;
    }

    public UserBuilder withPassword(String password) {
        user.password = hash(password);
        return this;
    }

    public UserBuilder isAdmin(boolean isAdmin) {
        user.isAdmin = isAdmin;
        return this;
    }

    public UserBuilder mustChangePassword(Boolean mustChangePassword) {
        user.mustChangePassword = mustChangePassword;
        return this;
    }

    public UserBuilder withDeactivated(Boolean deactivated) {
        user.deactivated = deactivated;
        return this;
    }

    public UserBuilder markCreated() {
        user.created = new Date();
        return this;
    }

    public UserBuilder markModified() {
        user.modified = new Date();
        return this;
    }

    public UserBuilder markLastLogin() {
        user.lastLogin = new Date();
        return this;
    }

    /** A user without an id gets a new one. */
    public User build() {
        // Only a user given no id by withId or fromTemplate gets a fresh one from Entity.newId.
        if (user.id == null)
            user.id = Entity.newId();
        return user;
    }

    public User buildExternal() {
        // Set before build so that getESDocumentType reports the external document type.
        user.isExternal = true;
        return build();
    }
}
