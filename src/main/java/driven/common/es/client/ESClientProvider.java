/*
 * Supplies the Elasticsearch Client and IndexManager that ESClient reads when constructed.
 */
package driven.common.es.client;

import driven.common.es.index.IndexManager;

import org.elasticsearch.client.Client;

public interface ESClientProvider {
    public Client get();

    public IndexManager getIndexManager();
}
