package driven.common.es.client;

import org.elasticsearch.client.Client;

/** Anything that talks to Elasticsearch through a client. */
public interface NetworkClient {
    Client getClient();
}
