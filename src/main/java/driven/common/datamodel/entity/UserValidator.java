package driven.common.datamodel.entity;

import driven.management.entity.User;
import driven.management.entity.UserBuilder;

import java.util.regex.Pattern;

/** Checks passwords against the hash UserBuilder.withPassword stores, and the format of new ones. */
public class UserValidator {
    public static final int MIN_PASSWORD_LENGTH = 8;

    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");

    /** True when the user has a stored password and the given one matches it. */
    public static boolean validatePassword(User user, String password) {
        return user != null && user.getPassword() != null && password != null
                && UserBuilder.PASSWORD_SERVICE.passwordsMatch(password, user.getPassword());
    }

    /** A new password needs at least MIN_PASSWORD_LENGTH characters. */
    public static boolean isValidPasswordFormat(String password) {
        return password != null && password.length() >= MIN_PASSWORD_LENGTH;
    }

    /** name@domain.tld without blanks. */
    public static boolean isValidEmailFormat(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }
}
