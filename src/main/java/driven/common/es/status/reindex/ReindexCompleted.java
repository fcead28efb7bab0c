/*
 * Reindex status message, stamped with host and creation time, typed ReindexCompleted.
 */
package driven.common.es.status.reindex;

public class ReindexCompleted extends ReindexMessage {
    public ReindexCompleted(String hostName) {
        super(hostName);
    }
}
