package driven.common.rest;

/** Thrown when a request failed on every host of the failover list. */
public class FailoverExhaustedException extends Exception {

    public FailoverExhaustedException(String message, Throwable cause) {
        super(message, cause);
    }
}
