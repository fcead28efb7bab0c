/*
 * Moves documents one at a time from the time-based index chosen by an item's last index timestamp
 * to the one chosen by its current timestamp. For each PutItem, moveIndex reads the stored source
 * from the old index, writes it into the new one, re-points an app's bindings to the new index,
 * and then deletes the old copy, stopping at the first step that fails. Each item's MoveResult
 * goes into one ESBulkMoveResult, so a failed item does not stop the rest.
 */
package driven.server.es.move;

import com.google.inject.Inject;

import driven.common.es.client.ESClientProvider;
import driven.common.es.client.entity.BindingClient;
import driven.common.es.index.IndexManager;
import driven.common.es.index.TimeBasedIndex;
import driven.common.es.mapping.ESDataFormatConverter;
import driven.common.metrics.Metrics;
import driven.common.util.logging.DrivenLogger;
import driven.management.entity.Binding;
import driven.management.rest.PutItem;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.WriteConsistencyLevel;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.support.replication.ReplicationType;

public class ESIndexMover {
    private static final DrivenLogger LOG = DrivenLogger.Log();
    private ESClientProvider esClientProvider;
    private BindingClient bindingClient;
    private IndexManager indexManager;

    @Inject
    public ESIndexMover(ESClientProvider esClientProvider, BindingClient bindingClient) {
        this.esClientProvider = esClientProvider;
        this.indexManager = esClientProvider.getIndexManager();
        this.bindingClient = bindingClient;
    }

    /**
     * Items are moved in list order, each returning one result; after the loop the meter is marked
     * with the whole list size, failed items included.
     */
    public ESBulkMoveResult move(List<PutItem> putItems) throws IOException {
        ESBulkMoveResult esBulkMoveResult = new ESBulkMoveResult();

        for (PutItem item : putItems) {
            ESBulkMoveResult.MoveResult result = moveIndex(item);
            if(LOG.isDebugEnabled() && result.getStatus() != ESBulkMoveResult.MoveStatus.SUCCESS) {
                LOG.debug("{}", result);
            }
            esBulkMoveResult.addResult(result);
        }

        Metrics.getServerMeter("es.move.putitems").mark(putItems.size());

        return esBulkMoveResult;
    }

    private ESBulkMoveResult.MoveResult moveIndex(PutItem putItem) throws IOException {
        // A zero index timestamp is rejected before any Elasticsearch call, with "invalid" as the
        // source index and an empty target.
        if (putItem.getIndexTimestamp() == 0) {
            return new ESBulkMoveResult.MoveResult(putItem.getMapKey(), ESBulkMoveResult.MoveStatus.INVALID_TIMESTAMP, null, "invalid", "");
        }

        TimeBasedIndex timeBasedIndex = indexManager.getTimeBasedIndex(putItem);
        String newIndexName = timeBasedIndex.getIndexName(putItem.getIndexTimestamp());
        // Both names come from the same TimeBasedIndex, so only the timestamps decide which
        // indices are used.
        String oldIndexName = timeBasedIndex.getIndexName(putItem.getLastIndexTimestamp());
        String esDocType = ESDataFormatConverter.getESDocType(putItem);

        byte[] source;
        try {
            // The get routes by the key, as the write below does; a missing document is reported
            // as GET_FAILED without an exception.
            GetResponse response = esClientProvider.get().prepareGet().setIndex(oldIndexName).
                    setType(esDocType).setId(putItem.getKey()).setRouting(putItem.getKey())
                    .setTransformSource(true).execute().actionGet();
            if (!response.isExists()) {
                return new ESBulkMoveResult.MoveResult(putItem.getMapKey(), ESBulkMoveResult.MoveStatus.GET_FAILED, null,
                        oldIndexName, newIndexName);
            }
            source = response.getSourceAsBytes();
        } catch (Exception exception) {
            return new ESBulkMoveResult.MoveResult(putItem.getMapKey(), ESBulkMoveResult.MoveStatus.GET_FAILED, exception,
                    oldIndexName, newIndexName);
        }

        try {
            // The write waits for all shard copies with synchronous replication; isCreated false
            // means a document with this key already existed in the new index, which counts as
            // INSERT_FAILED.
            IndexResponse indexResponse = esClientProvider.get().prepareIndex(newIndexName, esDocType, putItem.getKey())
                    .setRouting(putItem.getKey()).setSource(source)
                    .setConsistencyLevel(WriteConsistencyLevel.ALL).setReplicationType(ReplicationType.SYNC).execute().actionGet();
            if (!indexResponse.isCreated()) {
                return new ESBulkMoveResult.MoveResult(putItem.getMapKey(), ESBulkMoveResult.MoveStatus.INSERT_FAILED,
                        null, oldIndexName, newIndexName);
            }
        } catch (Exception exception) {
            return new ESBulkMoveResult.MoveResult(putItem.getMapKey(), ESBulkMoveResult.MoveStatus.INSERT_FAILED, exception,
                    oldIndexName, newIndexName);
        }

        // Only app items have bindings moved: each is recreated pointing at the new index before
        // the old index's bindings are removed. An IOException here returns BINDING_FAILED with
        // the document already in the new index and still in the old one.
        if (putItem.isApp()) {
            try {
                List<Binding> bindings = bindingClient.forAppId(putItem.getKey());
                for (Binding binding : bindings) {
                    Binding newBinding = Binding.create(putItem.getKey(), binding.getEntityId(), binding.getEntityType(), newIndexName);
                    bindingClient.create(newBinding);
                }
                // This runs once, after every binding is created; with no bindings,
                // nothing is created or deleted.
                if (!bindings.isEmpty()) {
                    bindingClient.deleteForAppId(putItem.getKey(), oldIndexName);
                }
            } catch (IOException exception) {
                return new ESBulkMoveResult.MoveResult(putItem.getMapKey(), ESBulkMoveResult.MoveStatus.BINDING_FAILED,
                        exception, oldIndexName, newIndexName);
            }
        }

        try {
            // The old copy is deleted last, so a failure at any earlier step leaves it in place; a
            // delete that finds nothing only logs a warning and still ends in SUCCESS.
            DeleteResponse deleteResponse = esClientProvider.get().prepareDelete(oldIndexName, esDocType, putItem.getKey()).execute().actionGet();
            if (!deleteResponse.isFound()) {
                LOG.warn("Tried to delete PutItem {} in index {}, but it does not exists", putItem.getKey(), oldIndexName);
            }
        } catch (Exception exception) {
            return new ESBulkMoveResult.MoveResult(putItem.getMapKey(), ESBulkMoveResult.MoveStatus.DELETE_FAILED, exception,
                    oldIndexName, newIndexName);
        }

        return new ESBulkMoveResult.MoveResult(putItem.getMapKey(), ESBulkMoveResult.MoveStatus.SUCCESS, null, oldIndexName, newIndexName);
    }
}
