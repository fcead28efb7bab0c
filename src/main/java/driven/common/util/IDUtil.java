package driven.common.util;

import java.util.regex.Pattern;

/** Process ids are 32 upper case hex digits. */
public class IDUtil {
    private static final Pattern ID = Pattern.compile("[0-9A-F]{32}");

    /** False for null, partial or malformed ids. */
    public static boolean validID(String id) {
        return id != null && ID.matcher(id).matches();
    }
}
