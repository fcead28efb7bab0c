/*
 * Indexes a batch of Bindings in a single Elasticsearch bulk request against the client's index
 * alias, waits for the response and wraps it in a DrivenBulkResponse with an empty second list.
 */
package driven.server.es.reindex;

import com.fasterxml.jackson.databind.ObjectMapper;

import driven.common.es.client.DrivenBulkResponse;
import driven.common.es.client.ESBulkClient;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.core.ESCascadingIndexClient;
import driven.management.entity.Binding;

import java.util.Collections;

import org.elasticsearch.action.ListenableActionFuture;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequestBuilder;

public class ESBulkBindingClient extends ESCascadingIndexClient implements ESBulkClient<Binding> {
    private final ObjectMapper objectMapper = new ObjectMapper();

    public ESBulkBindingClient(ESClientProvider esClientProvider) {
        super(esClientProvider);
    }

    @Override
    public DrivenBulkResponse put(Iterable<Binding> bindings) throws Exception {
        BulkRequestBuilder bulkRequestBuilder = client.prepareBulk();

        for (Binding binding : bindings) {
            // Each Binding is stored under its class's simple name as type, keyed by its id and
            // made a child of its app id, so it is routed with its parent.
            IndexRequestBuilder request = client.prepareIndex(indexAlias(), Binding.class.getSimpleName(), binding.getId())
                    .setParent(binding.getAppId()).setSource(objectMapper.writeValueAsString(binding));
            bulkRequestBuilder.add(request);
        }

        ListenableActionFuture<BulkResponse> listenableActionFuture = bulkRequestBuilder.execute();
        // actionGet blocks the calling thread until the bulk request completes.
        return new DrivenBulkResponse(listenableActionFuture.actionGet(), Collections.emptyList());
    }
}
