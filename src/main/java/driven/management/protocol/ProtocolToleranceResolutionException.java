/*
 * Checked exception for a protocol setting that cannot be resolved, such as an unknown plugin
 * action name.
 */
package driven.management.protocol;

public class ProtocolToleranceResolutionException extends Exception {

    public ProtocolToleranceResolutionException(String message) {
        super(message);
    }

    public ProtocolToleranceResolutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
