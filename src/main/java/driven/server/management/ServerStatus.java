/*
 * The server's two states: online or offline.
 */
package driven.server.management;

public enum ServerStatus {
    ONLINE,
    OFFLINE
}
