/*
 * Writes a batch of PutItems to Elasticsearch through a new ESCascadingBulkClient built for each
 * call, whose consistency forcing comes from DrivenProps.blockOnBulkInsert.
 */
package driven.server.es.bulk;

import com.google.inject.Inject;

import driven.common.DrivenProps;
import driven.common.es.client.DrivenBulkResponse;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.core.ESCascadingBulkClient;
import driven.management.rest.PutItem;

import java.util.List;

public class BulkManager {
    private final ESClientProvider esClientProvider;
    private final DrivenProps drivenProps;

    @Inject
    public BulkManager(DrivenProps drivenProps, ESClientProvider esClientProvider) {
        this.drivenProps = drivenProps;
        this.esClientProvider = esClientProvider;
    }

    /**
     * Protected so it can be overridden; each call builds a fresh client, so no client state
     * carries over between puts.
     */
    protected ESCascadingBulkClient getBulkClient() {
        return new ESCascadingBulkClient(esClientProvider).setForceConsistency(drivenProps.blockOnBulkInsert());
    }

    public DrivenBulkResponse put(List<PutItem> putItems) throws Exception {
        // An empty list returns null instead of a response, so callers must handle null.
        if (putItems.size() == 0) {
            return null;
        }

        return getBulkClient().put(putItems);
    }
}
