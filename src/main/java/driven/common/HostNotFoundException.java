package driven.common;

import driven.DrivenException;

/** No host of the cluster could be reached. */
public class HostNotFoundException extends DrivenException {

    public HostNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
