package driven.common.es.client.core;

import driven.common.es.client.ESClient;
import driven.common.es.client.ESClientProvider;
import driven.common.es.index.TimeBasedIndex;

/**
 * Natively supports TimeBasedIndices
 *
 * This class provides direct access to the index and requires callers to care for the correct indexName themselves
 */

public class ESCascadingIndexClient extends ESClient {

    /**
     * Always uses the general index type.
     */
    public ESCascadingIndexClient(ESClientProvider esClientProvider) {
        super(TimeBasedIndex.IndexType.DRIVEN_GENERAL, esClientProvider);
    }
}
