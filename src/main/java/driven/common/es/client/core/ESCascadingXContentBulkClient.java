/*
 * Upserts a batch of plain maps through the index alias in one bulk request, taking each
 * document's id and type from its own fields; no items are ever reported for moving.
 */
package driven.common.es.client.core;

import driven.common.es.client.DrivenBulkResponse;
import driven.common.es.client.ESBulkClient;
import driven.common.es.client.ESClientProvider;
import driven.management.schema.ProcessSchema;

import java.util.Collections;
import java.util.Map;

import org.elasticsearch.action.ListenableActionFuture;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.update.UpdateRequestBuilder;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

public class ESCascadingXContentBulkClient extends ESCascadingIndexClient implements ESBulkClient<Map<String, Object>> {

    public ESCascadingXContentBulkClient(ESClientProvider esClientProvider) {
        super(esClientProvider);
    }

    @Override
    public DrivenBulkResponse put(Iterable<Map<String, Object>> objectList) throws Exception {

        BulkRequestBuilder bulkRequestBuilder = client.prepareBulk();

        for(Map<String, Object> curObjecct : objectList) {
            // Both the id and type entries must be present, since a missing key throws
            // NullPointerException on toString; values that are not strings are converted with
            // toString.
            String docId = curObjecct.get(ProcessSchema.Process.id).toString();
            String docType = curObjecct.get(ProcessSchema.Process.type).toString();


            // The whole map, including the id and type fields, becomes the document body.
            XContentBuilder xContentBuilder = XContentFactory.jsonBuilder().map(curObjecct);
            // Writes always target indexAlias() rather than a computed time-based index, and no
            // version is set, so the update is routed by docId.
            UpdateRequestBuilder request = client.prepareUpdate(
                    indexAlias(),
                    docType,
                    docId
            )
                    .setRouting(docId)
                    .setDoc(xContentBuilder)
                    .setDocAsUpsert(true);

            bulkRequestBuilder.add(request);
        }

        ListenableActionFuture<BulkResponse> listenableActionFuture = bulkRequestBuilder.execute();
        // The move list is always empty because this client never chooses between indices.
        return new DrivenBulkResponse(listenableActionFuture.actionGet(), Collections.emptyList());

    }

}
