package driven.management.protocol;

/** What the server tells a plugin to do: keep sending, or shut itself down. */
public enum ProtocolPluginAction {
    allow,
    shutdown
}
