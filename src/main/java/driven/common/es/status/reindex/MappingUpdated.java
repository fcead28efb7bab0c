/*
 * Reindex status message whose messageType, its simple class name, is MappingUpdated.
 */
package driven.common.es.status.reindex;

public class MappingUpdated extends ReindexMessage {
    public MappingUpdated(String hostName) {
        super(hostName);
    }
}
