/*
 * Holds one Elasticsearch Client and one IndexManager and returns them; get() returns the same
 * client as getClient(), so one object serves as both NetworkClient and ESClientProvider.
 */
package driven.common.es.client;

import driven.common.es.index.IndexManager;

import org.elasticsearch.client.Client;

/**
 * Simple implementation of {@link NetworkClient}.
 */
public class ESGenericClient implements NetworkClient, ESClientProvider {
    final Client client;
    final IndexManager indexManager;

    public ESGenericClient(Client client, IndexManager indexManager) {
        this.client = client;
        this.indexManager = indexManager;
    }

    public Client getClient() {
        return client;
    }

    @Override
    public Client get() {
        return this.getClient();
    }

    @Override
    public IndexManager getIndexManager() {
        return indexManager;
    }

}
