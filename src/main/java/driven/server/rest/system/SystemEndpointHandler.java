package driven.server.rest.system;

/**
 * Base endpoint handler for all handlers creating "system" family endpoints.
 */
public abstract class SystemEndpointHandler {

    public static final String SYSTEM_ENDPOINT_BASE_PATH = "system";

}
