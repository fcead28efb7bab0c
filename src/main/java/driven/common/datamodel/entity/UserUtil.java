package driven.common.datamodel.entity;

import driven.management.entity.User;
import driven.management.entity.UserBuilder;

import java.util.ArrayList;
import java.util.List;

/** What of a user may leave the server. */
public class UserUtil {

    /** A copy of the user without the password hash; an empty user stays as it is. */
    public static User publicView(User user) {
        if (user == null || user.isEmpty())
            return user;
        return UserBuilder.builder().fromTemplate(user).withPassword(null).build();
    }

    public static List<User> publicView(List<User> users) {
        List<User> result = new ArrayList<>(users.size());
        for (User user : users)
            result.add(publicView(user));
        return result;
    }
}
