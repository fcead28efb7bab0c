package driven.management.rest;

/** Thrown when the server tells the plugin in the handshake to shut down. */
public class HandshakeAbortException extends RuntimeException {

    public HandshakeAbortException(String message) {
        super(message);
    }
}
