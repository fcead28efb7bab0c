/*
 * Writes a batch of PutItem values to Elasticsearch as one bulk request of upserts, each keyed and
 * routed by the item's key and typed by ESDataFormatConverter. The caller blocks until the bulk
 * response arrives. Calling setForceConsistency before put makes each later update demand all
 * shard copies and synchronous replication.
 */
package driven.common.es.client.slice;

import driven.common.es.client.DrivenBulkResponse;
import driven.common.es.client.ESBulkClient;
import driven.common.es.client.ESClientProvider;
import driven.common.es.mapping.ESDataFormatConverter;
import driven.management.rest.PutItem;

import java.util.Collections;

import org.elasticsearch.action.ListenableActionFuture;
import org.elasticsearch.action.WriteConsistencyLevel;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.support.replication.ReplicationType;
import org.elasticsearch.action.update.UpdateRequestBuilder;

public class ESSliceBulkClient extends ESSliceClient implements ESBulkClient<PutItem> {

  public ESSliceBulkClient(ESClientProvider esClientProvider) {
    super(esClientProvider);
  }

  /**
   * Read on each put; false leaves the cluster's default consistency and replication.
   */
  private boolean forceConsistency = false;

  @Override
  public DrivenBulkResponse put(Iterable<PutItem> putItems) throws Exception {

    BulkRequestBuilder bulkRequestBuilder = client.prepareBulk();

    for (PutItem putItem : putItems) {

      final String esDocType = ESDataFormatConverter
          .getESDocType(putItem);

      // The key serves as both document id and routing, so repeated puts of one key reach the same
      // shard and merge into one document, which setDocAsUpsert creates when absent.
      UpdateRequestBuilder request = client.prepareUpdate("slice_4", esDocType, putItem.getKey()).
          setRouting(putItem.getKey()).
          setDoc(putItem.getValue()).setDocAsUpsert(true);

      if (forceConsistency)
        request.setConsistencyLevel(WriteConsistencyLevel.ALL).setReplicationType(ReplicationType.SYNC);

      bulkRequestBuilder.add(request);
    }

    // execute the BulkRequest
    ListenableActionFuture<BulkResponse> listenableActionFuture = bulkRequestBuilder.execute();

    // and blocking wait on the response
    return new DrivenBulkResponse(listenableActionFuture.actionGet(), Collections.emptyList());
  }

  public void setForceConsistency(final boolean forceConsistency) {
    this.forceConsistency = forceConsistency;
  }
}
