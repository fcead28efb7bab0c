/*
 * Binds the shared ESClient behaviour to the DRIVEN_ENTITY time-based index type for the entity
 * clients built on it.
 */
package driven.common.es.client.entity;

import driven.common.es.client.ESClient;
import driven.common.es.client.ESClientProvider;
import driven.common.es.index.TimeBasedIndex;

public class ESEntityClient extends ESClient {

    public ESEntityClient(final ESClientProvider pEsClientProvider) {
        super(TimeBasedIndex.IndexType.DRIVEN_ENTITY, pEsClientProvider);
    }
}
