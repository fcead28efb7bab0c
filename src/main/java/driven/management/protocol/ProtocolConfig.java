package driven.management.protocol;

import driven.common.DrivenProps;

import java.util.HashMap;
import java.util.Map;

/**
 * The protocol settings that plugin and server exchange in the handshake, kept as a map of
 * "driven.protocol.*" properties to values.
 */
public class ProtocolConfig {

    public static final String PLUGIN_ACTION = "driven.protocol.plugin.action";

    private final Map<String, String> config;

    /** Copies the given settings; null gives an empty config. */
    public ProtocolConfig(Map<String, String> config) {
        this.config = config == null ? new HashMap<String, String>() : new HashMap<>(config);
    }

    public ProtocolConfig(ProtocolConfig config) {
        this(config.config);
    }

    public Map<String, String> getConfig() {
        return config;
    }

    /**
     * @return the plugin action set, or null if none is set
     * @throws ProtocolToleranceResolutionException if the value names no plugin action
     */
    public ProtocolPluginAction getPluginAction() throws ProtocolToleranceResolutionException {
        String action = config.get(PLUGIN_ACTION);
        try {
            return action == null ? null : ProtocolPluginAction.valueOf(action);
        } catch (IllegalArgumentException exception) {
            throw new ProtocolToleranceResolutionException("unknown plugin action: " + action, exception);
        }
    }

    public void setPluginAction(ProtocolPluginAction action) {
        config.put(PLUGIN_ACTION, action.name());
    }

    public boolean isSuppressSlices() {
        return Boolean.parseBoolean(config.get(DrivenProps.PROTOCOL_SUPPRESS_SLICES));
    }

    /** Adds the given settings; those already set here are replaced only if overwrite is true. */
    public void mergeFrom(Map<String, String> other, boolean overwrite) {
        for (Map.Entry<String, String> entry : other.entrySet()) {
            if (overwrite || !config.containsKey(entry.getKey()))
                config.put(entry.getKey(), entry.getValue());
        }
    }
}
