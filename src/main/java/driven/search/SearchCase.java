/*
 * Lists the case-handling modes for search text and applies them: only Sensitive_Up and
 * Sensitive_Down change a string, to upper or lower case.
 */
package driven.search;

public enum SearchCase {
    None,
    Insensitive,
    Sensitive,
    Sensitive_Up,
    Sensitive_Down,
    ;

    public String apply(String value) {
        switch (this) {
            case Sensitive_Up:
                return value.toUpperCase();
            case Sensitive_Down:
                return value.toLowerCase();
            default:
                return value;
        }
    }

    /**
     * Converts the given array in place and returns that same array; the other modes return it
     * untouched.
     */
    public String[] apply(String values[]) {
        switch (this) {
            case None:
            case Insensitive:
            case Sensitive:
                return values;
            default:
                for (int i = 0; i < values.length; i++) {
                    values[i] = apply(values[i]);
                }
                return values;
        }
    }
}
