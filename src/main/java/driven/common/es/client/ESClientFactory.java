/*
 * Holds one process-wide Elasticsearch Client and IndexManager in static fields, with all access
 * locked on the class. Either init sets both once from an embedded Node, or createSetRemoteClient
 * builds a transport client to a local cluster. client() and indexManager() throw until their
 * field is set. The provider from esClientProvider reads them on each call, so it follows any
 * later re-initialization. disconnect closes and clears everything so initialization can run
 * again.
 */
package driven.common.es.client;

import driven.DrivenException;
import driven.common.DrivenProps;
import driven.common.es.index.IndexManager;
import driven.common.util.logging.DrivenLogger;

import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.node.Node;

public class ESClientFactory {
  public static final int DEFAULT_PORT = 9300;
  public static final String DEFAULT_HOST = "localhost";
  public static final String DEFAULT_CLUSTER = "driven";
  public static final String BOGUS_INDEX = "foobar";
  private static Client client = null;
  private static Node esNode = null;
  private static IndexManager indexManager = null;

  /**
   * Checks client rather than esNode, so a client already set by createSetRemoteClient also blocks
   * init.
   */
  private static synchronized void setNode(Node node) {
    if (client != null) {
      throw new DrivenException("cannot initialize ESClientFactory, it has been previously initialized");
    }

    DrivenLogger.LOG.info("setting elasticsearch client");
    esNode = node;
    client = esNode.client();
  }

  /**
   * The two setters lock separately, so if an index manager is already set, the call throws after
   * the node's client has been stored.
   */
  public static void init(Node node, IndexManager indexManager) {
    setNode(node);
    setIndexManager(indexManager);
  }

  private synchronized static void setIndexManager(IndexManager indexManager) {
    if (ESClientFactory.indexManager != null) {
      throw new DrivenException("cannot initialize ESClientFactory, it has been previously initialized");
    }

    ESClientFactory.indexManager = indexManager;
  }

  public static synchronized Client client() {
    if (client != null) {
      return client;
    } else {
      throw new DrivenException("cannot return a client, ESClientFactory has not been initialized yet");
    }
  }

  public static ESClientProvider esClientProvider() {
    // Keeps no state of its own: each call goes to client() or indexManager(), so it throws before
    // initialization and reflects re-initialization after disconnect.
    return new ESClientProvider() {
      public Client get() {
        return client();
      }

      public IndexManager getIndexManager() {
        return indexManager();
      }

    };
  }

  public static synchronized IndexManager indexManager() {
    if (indexManager != null) {
      return indexManager;
    } else {
      throw new DrivenException("cannot return a client, ESClientFactory has not been initialized yet");
    }
  }

  /**
   * Builds a transport client for cluster driven at localhost:9300 with sniffing off, so only that
   * address is used; unlike init it replaces any existing client and index manager without a check
   * and leaves esNode unchanged.
   */
  public static synchronized void createSetRemoteClient() {
    ImmutableSettings.Builder settingsBuilder = ImmutableSettings.settingsBuilder();
    settingsBuilder = settingsBuilder.put("cluster.name", DEFAULT_CLUSTER);
    settingsBuilder = settingsBuilder.put("client.transport.sniff", false);
    settingsBuilder.put("client.transport.ping_timeout", 5000);
    Settings settings = settingsBuilder.build();
    TransportClient transportClient = new TransportClient(settings);
    InetSocketTransportAddress transportAddress =
        new InetSocketTransportAddress(DEFAULT_HOST, DEFAULT_PORT);
    transportClient.addTransportAddress(transportAddress);
    client = transportClient;

    indexManager = new IndexManager(new DrivenProps());
  }

  public static synchronized boolean isInitialized() {
    return client != null && indexManager != null;
  }

  /**
   * Clears all three fields, closing the client before the node, so init may be called again; a
   * field already null is only logged.
   */
  public static synchronized void disconnect() {
    DrivenLogger.LOG.info("disconnecting elasticsearch client and shutting down node");
    if (indexManager != null) {
      indexManager = null;
    }

    if (client != null) {
      client.close();
      client = null;
    } else {
      DrivenLogger.LOG.debug("client is already null. shutdown order may be wrong");
    }

    if (esNode != null) {
      esNode.close();
      esNode = null;
    } else {
      DrivenLogger.LOG.debug("node is already null. shutdown order may be wrong");
    }

  }
}
