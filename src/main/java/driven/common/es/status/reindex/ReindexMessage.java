package driven.common.es.status.reindex;

/**
 * A reindex status message stored as JSON in an index; its messageType, the class's simple name,
 * is what IndexClient.hasReindexStatusMessage searches for.
 */
public abstract class ReindexMessage {
    private final String hostName;
    private final long time = System.currentTimeMillis();

    protected ReindexMessage(String hostName) {
        this.hostName = hostName;
    }

    public String getMessageType() {
        return getClass().getSimpleName();
    }

    public String getHostName() {
        return hostName;
    }

    public long getTime() {
        return time;
    }
}
