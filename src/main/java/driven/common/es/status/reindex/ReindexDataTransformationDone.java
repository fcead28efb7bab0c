/*
 * Reindex status message typed ReindexDataTransformationDone, carrying host and creation time.
 */
package driven.common.es.status.reindex;

public class ReindexDataTransformationDone extends ReindexMessage {
    public ReindexDataTransformationDone(String hostName) {
        super(hostName);
    }
}
