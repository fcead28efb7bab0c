package driven.management.protocol;

import java.util.HashMap;

/** Holds the protocol config in effect; the handshake replaces it with the one agreed on. */
public class ProtocolConfigProvider {

    private volatile ProtocolConfig config;

    public ProtocolConfigProvider() {
        this(new ProtocolConfig(new HashMap<String, String>()));
    }

    public ProtocolConfigProvider(ProtocolConfig config) {
        this.config = config;
    }

    public ProtocolConfig get() {
        return config;
    }

    public void set(ProtocolConfig config) {
        this.config = config;
    }
}
