/*
 * Writes a mix of entity kinds to the entity index alias in one synchronous bulk request, each as
 * an upsert keyed by that entity's own document type and id.
 */
package driven.common.es.client.entity;

import com.fasterxml.jackson.databind.ObjectMapper;

import driven.common.es.client.DrivenBulkResponse;
import driven.common.es.client.ESBulkClient;
import driven.common.es.client.ESClientProvider;
import driven.management.entity.Entity;

import java.util.Collections;

import org.elasticsearch.action.ListenableActionFuture;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.update.UpdateRequestBuilder;

public class ESEntityBulkClient extends ESEntityClient implements ESBulkClient<Entity> {

    private final ObjectMapper objectMapper = new ObjectMapper();

    public ESEntityBulkClient(final ESClientProvider pEsClientProvider) {
        super(pEsClientProvider);
    }
    @Override
    public DrivenBulkResponse put(final Iterable<Entity> pEntityItems)
            throws Exception {
        final BulkRequestBuilder bulkRequestBuilder = client.prepareBulk();
        for(Entity entity : pEntityItems) {
            final String insertData = objectMapper.writeValueAsString(entity);
            // setDocAsUpsert merges the JSON into an existing document with this id or creates the
            // document when none exists, so repeating a put does not fail on ids already stored.
            final UpdateRequestBuilder request = client.prepareUpdate(indexAlias(), entity.getESDocumentType(), entity.getId())
                    .setDoc( insertData )
                    .setDocAsUpsert(true);
            bulkRequestBuilder.add(request);
        }

        final ListenableActionFuture<BulkResponse> listenableActionFuture = bulkRequestBuilder.execute();

        // actionGet blocks until the whole bulk completes; the response is wrapped with an empty
        // list as the second argument.
        return new DrivenBulkResponse(listenableActionFuture.<BulkResponse>actionGet(), Collections.EMPTY_LIST);
    }
}
