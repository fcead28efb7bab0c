package driven.common.es.status;

/**
 * When, where and for which messaging protocol an index was created; stored as JSON in the index.
 */
public class ESIndexCreationData {
    private final long created;
    private final String hostName;
    private final String messagingProtocolVersion;

    public ESIndexCreationData(long created, String hostName, String messagingProtocolVersion) {
        this.created = created;
        this.hostName = hostName;
        this.messagingProtocolVersion = messagingProtocolVersion;
    }

    public long getCreated() {
        return created;
    }

    public String getHostName() {
        return hostName;
    }

    public String getMessagingProtocolVersion() {
        return messagingProtocolVersion;
    }
}
