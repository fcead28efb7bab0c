/*
 * Holds the server's online or offline status, starting as ONLINE; isOffline compares it with
 * OFFLINE, and each set is logged.
 */
package driven.server.management;

import com.google.inject.Inject;

import static driven.common.util.logging.DrivenLogger.LOG;

@SuppressWarnings("UnusedDeclaration")
public class ServerStatusManager {

    private ServerStatus serverStatus = ServerStatus.ONLINE;

    @Inject
    public ServerStatusManager() {
    }

    public ServerStatus getServerStatus() {
        return serverStatus;
    }

    public boolean isOffline() {
        return serverStatus == ServerStatus.OFFLINE;
    }

    public void setServerStatus(ServerStatus serverStatus) {
        // Logs every call, including one that sets the value it already holds.
        this.serverStatus = serverStatus;
        LOG.info("server status set to: {}", serverStatus);
    }
}
