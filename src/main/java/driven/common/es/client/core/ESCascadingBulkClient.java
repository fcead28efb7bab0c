/*
 * Writes a batch of PutItem objects as one Elasticsearch bulk request of upserts, choosing each
 * item's time-based index from its timestamps. When an item's last index timestamp maps to a
 * different index than its current one, the update goes to the old index and the item is returned
 * in the response's list of items to move. Each document's version is forced to the item
 * timestamp. Calling setForceConsistency(true) before put makes every update require consistency
 * ALL with synchronous replication.
 */
package driven.common.es.client.core;

import driven.common.es.client.DrivenBulkResponse;
import driven.common.es.client.ESBulkClient;
import driven.common.es.client.ESClientProvider;
import driven.common.es.index.TimeBasedIndex;
import driven.common.es.mapping.ESDataFormatConverter;
import driven.common.util.logging.DrivenLogger;
import driven.management.rest.PutItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.action.ListenableActionFuture;
import org.elasticsearch.action.WriteConsistencyLevel;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.support.replication.ReplicationType;
import org.elasticsearch.action.update.UpdateRequestBuilder;
import org.elasticsearch.index.VersionType;

public class ESCascadingBulkClient extends ESCascadingIndexClient implements ESBulkClient<PutItem> {

    /**
     * Defaults to false, and setForceConsistency returns this so it can be chained after the
     * constructor.
     */
    private boolean forceConsistency = false;
    /**
     * Fixed at construction: true unless the index manager reports a classic setup, and only then
     * is a zero index timestamp replaced.
     */
    private final boolean useTBI;

    public ESCascadingBulkClient(ESClientProvider esClientProvider) {
        super(esClientProvider);
        this.useTBI = !esClientProvider.getIndexManager().isClassicSetup();
    }

    @Override
    public DrivenBulkResponse put(Iterable<PutItem> putItems) throws Exception {
        // Keyed by item key, so duplicate keys in one batch keep only the last item, and the
        // returned list does not follow input order.
        Map<String, PutItem> putItemsToMove = new HashMap<String, PutItem>();
        BulkRequestBuilder bulkRequestBuilder = client.prepareBulk();

        for (PutItem putItem : putItems) {
            // putItem is current

            TimeBasedIndex index = indexManager.getTimeBasedIndex(putItem);

            long indexTime = putItem.getIndexTimestamp();
            long lastIndexTimeStamp = putItem.getLastIndexTimestamp();


            // Zero means unset; in a classic setup, zero is passed to getIndexName unchanged.
            if (useTBI && indexTime == 0L) {
                DrivenLogger.Log().warn("received PutItem with no indexTimestamp ({}). Using System.currentTimeMillis", new Object[]{putItem.getKey()});
                indexTime = System.currentTimeMillis();
            }

            String currentIndexName = index.getIndexName(indexTime);;

            // check if we have to move an existing item into another index
            if (lastIndexTimeStamp != 0L) {
                // lastIndexTimestamp is set, we need to check if we have to move the old item
                String oldIndex = index.getIndexName(lastIndexTimeStamp);;

                // we have to move the item
                if (!oldIndex.equals(currentIndexName)) {
                    // add old item for deletion
                    putItemsToMove.put(putItem.getKey(), putItem);

                    // put current item in old index
                    currentIndexName = oldIndex;
                }
            }

            String esDocType = ESDataFormatConverter.getESDocType(putItem);
            // Each upsert is keyed and routed by the item key. VersionType.FORCE sets the stored
            // version to the item timestamp even when it is not newer.
            UpdateRequestBuilder request = client.prepareUpdate(
                    currentIndexName,
                    esDocType,
                    putItem.getKey()
            )
                .setVersionType(VersionType.FORCE)
                .setVersion(putItem.getTimestamp())
                .setRouting(putItem.getKey())
                .setDoc(putItem.getValue())
                .setDocAsUpsert(true);


            if (forceConsistency) {
                request.setConsistencyLevel(WriteConsistencyLevel.ALL)
                        .setReplicationType(ReplicationType.SYNC);
            }

            bulkRequestBuilder.add(request);
        }

        // actionGet blocks until the whole bulk finishes; failures of single items are reported
        // inside the BulkResponse rather than thrown.
        ListenableActionFuture<BulkResponse> listenableActionFuture = bulkRequestBuilder.execute();
        return new DrivenBulkResponse(listenableActionFuture.actionGet(), new ArrayList<PutItem>(putItemsToMove.values()));
    }

    public ESCascadingBulkClient setForceConsistency(boolean forceConsistency) {
        this.forceConsistency = forceConsistency;
        return this;
    }
}
