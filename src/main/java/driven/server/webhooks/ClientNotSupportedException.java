package driven.server.webhooks;

/**
 * Thrown when no notification client exists for a connection type.
 */
public class ClientNotSupportedException extends Exception {

    public ClientNotSupportedException(String type) {
        super("notification client not supported: " + type);
    }
}
