/*
 * Pairs an Elasticsearch BulkResponse with a list of PutItem objects reported as still to move;
 * hasPutItemsToMove is true when that list is non-empty.
 */
package driven.common.es.client;

import driven.management.rest.PutItem;

import java.util.List;

import org.elasticsearch.action.bulk.BulkResponse;

public class DrivenBulkResponse {
  private final List<PutItem> putItems;
  private final BulkResponse bulkResponse;

  public DrivenBulkResponse(BulkResponse bulkResponse, List<PutItem> putItems) {
    this.bulkResponse = bulkResponse;
    this.putItems = putItems;
  }

  public List<PutItem> getPutItemsToMove() {
    return putItems;
  }

  public BulkResponse getBulkResponse() {
    return bulkResponse;
  }

  public boolean hasPutItemsToMove(){
    return !putItems.isEmpty();
  }
}
