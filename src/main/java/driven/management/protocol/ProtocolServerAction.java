package driven.management.protocol;

/** What the server does with data uploaded by a plugin: store it, or discard it. */
public enum ProtocolServerAction {
    store,
    discard
}
