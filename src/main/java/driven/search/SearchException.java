package driven.search;

/**
 * A search that cannot be run: a value that does not parse, or results that cannot be gathered.
 */
public class SearchException extends RuntimeException {

    public SearchException(String message) {
        super(message);
    }

    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
