package driven.server;

/**
 * Thrown when the server cannot start, for example when the indexes cannot be loaded.
 */
public class DrivenServerStartupException extends Exception {

    public DrivenServerStartupException(String message) {
        super(message);
    }

    public DrivenServerStartupException(String message, Throwable cause) {
        super(message, cause);
    }
}
