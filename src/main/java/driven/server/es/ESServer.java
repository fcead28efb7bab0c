/*
 * Builds Elasticsearch node settings from the server properties, then either starts an embedded
 * data node or joins a remote cluster as a client node, and hands the node and index manager to
 * the shared ESClientFactory. All of the work happens in the constructor, and it runs in a fixed
 * order: it disconnects any earlier factory state, collects the settings, builds the node,
 * registers it and then probes the cluster. The discovery settings come from
 * loadDiscoverySettings, which throws when a remote setup has no usable discovery method. After
 * construction, get and getNodeName read from the node, and close shuts down through the factory.
 */
package driven.server.es;

import com.google.common.base.Throwables;
import com.google.inject.Inject;

import driven.DrivenException;
import driven.common.DrivenProps;
import driven.common.es.client.ESClientFactory;
import driven.common.es.client.ESClientProvider;
import driven.common.es.index.IndexManager;
import driven.common.util.ThrowableUtil;
import driven.common.util.logging.DrivenLogger;

import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.IndicesAdminClient;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;

/**
 * Starts a local elasticsearch node or joins a remote cluster as a client node.
 */
public class ESServer implements ESClientProvider
{
  /**
   * Set once by the constructor, on either branch; every later method reads it and assumes
   * construction succeeded.
   */
  private Node node;

  private IndexManager indexManager;

  @Inject
  public ESServer(final DrivenProps serverProps, final IndexManager indexManager)
  {
    // ESClientFactory holds static state, so anything left by an earlier instance is disconnected
    // before init registers this node.
    if (ESClientFactory.isInitialized())
    {
      ESClientFactory.disconnect();
    }
    this.indexManager = indexManager;

    final Map<String, String> esSettings = new HashMap<>();

    // general settings
    esSettings.put("cluster.name", serverProps.getESClusterName());
    // node.name is added only when configured, so a null never enters the settings map.
    if (serverProps.getNodeName() != null)
    {
      esSettings.put("node.name", serverProps.getNodeName());
    }
    // The map holds only strings, so boolean properties are converted with String.valueOf.
    esSettings.put("http.enabled", String.valueOf(serverProps.getESHttpEnabled()));
    esSettings.put("http.port", serverProps.getESHttpPortRange());
    esSettings.put("transport.tcp.port", serverProps.getESTransportPortRange());
    esSettings.put("http.cors.enabled", String.valueOf(serverProps.getESHttpCORSEnabled()));

    // scripts
    esSettings.put("script.disable_dynamic", "false");
    // Dynamic scripts are enabled, and scripts with no language given run as groovy.
    esSettings.put("script.default_lang", "groovy");

    // memory settings
    esSettings.put("bootstrap.mlockall", serverProps.getESBootstrapMlockall());
    // The fielddata cache limits are optional and are written only when the property is set.
    if (serverProps.getStorageFieldDataCacheSize() != null)
    {
      esSettings.put("indices.fielddata.cache.size", serverProps.getStorageFieldDataCacheSize());
    }
    if (serverProps.getStorageFieldDataCacheExpires() != null)
    {
      esSettings.put("indices.fielddata.cache.expire", serverProps.getStorageFieldDataCacheExpires());
    }

    // discovery
    esSettings.putAll(loadDiscoverySettings(serverProps));

    // aws
    if (serverProps.getAwsAccessKey() != null)
    {
      // The AWS credentials go into the settings whenever an access key is set, for both local and
      // remote nodes.
      esSettings.put("cloud.aws.access_key", serverProps.getAwsAccessKey());
      esSettings.put("cloud.aws.secret_key", serverProps.getAwsSecretKey());
    }

    // build and start node
    final ImmutableSettings.Builder builder = ImmutableSettings.settingsBuilder()
        .put(esSettings);

    // The local branch runs a full node that stores data under path.home. The remote branch builds
    // a client node, which joins the cluster through the discovery settings but holds no data.
    if (serverProps.isEsRunLocal())
    {
      DrivenLogger.LOG.info("starting elasticsearch cluster '{}' within webapp", serverProps.getESClusterName());

      final String dataPath = serverProps.getESPath();
      DrivenLogger.LOG.info("data path: {}", dataPath);
      builder.put("path.home", dataPath);
      // ES 1.7 registers a file system snapshot repository (SnapshotService) only under path.repo
      builder.put("path.repo", serverProps.getBackupPath());
      // The index buffer size applies only to the embedded node, because only that node indexes
      // locally.
      builder.put("indices.memory.index_buffer_size", serverProps.getESIndexBufferSize());

      try
      {
        final Settings settings = builder.build();
        // NodeBuilder.node() both builds and starts the node, so a bad setting or a port clash
        // surfaces here.
        node = NodeBuilder.nodeBuilder().settings(settings).node();
      }
      catch (Throwable throwable)
      {

        // propagateIfVME gets the first chance to rethrow. Any other throwable is logged and then
        // rethrown through Throwables.propagate, which wraps checked exceptions in a
        // RuntimeException.
        ThrowableUtil.propagateIfVME(throwable);
        DrivenLogger.LOG.error("elasticsearch start failed with: {}", throwable.getMessage(), throwable);
        throw Throwables.propagate(throwable);
      }
      DrivenLogger.LOG.info("started elasticsearch Server");
    }
    else
    {
      DrivenLogger.LOG.info("connecting to remote elasticsearch cluster '{}' via servers: {}",
          serverProps.getESClusterName(), serverProps.getESUnicastHosts());

      final Settings settings = builder.build();
      // This call has no catch, so a failure here reaches the caller without the error log line of
      // the local branch.
      node = NodeBuilder.nodeBuilder().client(true).settings(settings).node();
    }

    // Registration comes before the probe, so a failed probe still leaves the factory initialized
    // with this node.
    ESClientFactory.init(node, indexManager);

    // probe the cluster to verify the connection works
    final IndicesAdminClient indicesAdmin = node.client().admin().indices();
    try
    {
      // The call blocks in actionGet until the cluster answers. The exists result is discarded,
      // because only a completed round trip matters. Any exception is logged and rethrown, which
      // fails construction.
      final IndicesExistsResponse indicesExistsResponse = indicesAdmin.prepareExists("foobar")
          .execute().actionGet();
      indicesExistsResponse.isExists();
      DrivenLogger.LOG.info("connected to elasticsearch cluster");

    }
    catch (Exception ex)
    {
      DrivenLogger.LOG.error("unable to connect to cluster elasticsearch", ex);
      throw Throwables.propagate(ex);
    }
  }

  @Override
  public Client get()
  {
    // Each call asks the node for its client rather than caching one.
    return node.client();
  }

  @Override
  public IndexManager getIndexManager()
  {
    return indexManager;
  }

  public String getNodeName()
  {
    // Reads the "name" entry from the node's own settings.
    return node.settings().get("name");
  }

  public void close()
  {
    DrivenLogger.LOG.info("stopping elasticsearch server");
    // Shutdown goes through ESClientFactory, which was handed the node in the constructor.
    ESClientFactory.disconnect();
  }

  /**
   * Multicast is always turned off. Unicast and EC2 each add their own keys, and
   * minimum_master_nodes is set only when some method counts as discovery. For example, a remote
   * setup with unicast off and EC2 on but no groups leaves hasDiscovery false, so this method
   * throws.
   */
  private Map<String, String> loadDiscoverySettings(DrivenProps serverProps)
  {
    final Map<String, String> settings = new HashMap<>();
    // Becomes true when unicast is enabled or EC2 groups are set; nothing else sets it.
    boolean hasDiscovery = false;

    // discovery - turn off multicast
    settings.put("discovery.zen.ping.multicast.enabled", "false");

    // discovery - unicast
    if (serverProps.isESUnicastEnabled())
    {
      // Inside this check the value written is always "true".
      settings.put("discovery.zen.ping.unicast.enabled", String.valueOf(serverProps.isESUnicastEnabled()));
      settings.put("discovery.zen.ping.unicast.hosts", serverProps.getUnicastDiscoveryHosts());
      hasDiscovery = true;
    }

    // discovery - ec2
    if (serverProps.isESEC2DiscoveryEnabled())
    {
      settings.put("discovery.type", "ec2");
      settings.put("cloud.node.auto_attributes", serverProps.getAWSAutoAttributes());
      settings.put("discovery.ec2.host_type", serverProps.getHostType());
      settings.put("discovery.ec2.availability_zones", serverProps.getAvailabilityZones());
      settings.put("discovery.ec2.any_group", serverProps.getUseAnyGroup());
      settings.put("discovery.ec2.ping_timeout", serverProps.getPingTimeout());

      // can't have discovery with multicast
      if (hasDiscovery)
      {
        // When unicast already set hasDiscovery, only a warning is logged, and the EC2 keys
        // written above stay in the map.
        if (serverProps.isESUnicastEnabled())
        {
          DrivenLogger.LOG.warn("EC2 group discovery will not be used since unicast discovery is enabled");
        }
        else
        {
          DrivenLogger.LOG.error("EC2 group discovery configured and multicast configured. " +
              "will use EC2 only since multicast does not work in EC2 environment");

          settings.put("discovery.zen.ping.multicast.enabled", "false");
          hasDiscovery = false;
        }
      }

      // EC2 counts as a discovery method only when groups are configured; without them only an
      // error is logged.
      if (DrivenProps.notEmpty(serverProps.getESEC2DiscoveryGroups()))
      {
        DrivenLogger.LOG.info("enabling EC2 discovery for group(s): " + serverProps.getESEC2DiscoveryGroups());
        settings.put("discovery.ec2.groups", serverProps.getESEC2DiscoveryGroups());
        hasDiscovery = true;
      }
      else
      {
        DrivenLogger.LOG.error("EC2 discovery enabled but discovery group not set");
      }

      // Each credential is copied only when it is non-empty; a missing one is just logged as a
      // warning.
      if (DrivenProps.notEmpty(serverProps.getAwsAccessKey()))
      {
        settings.put("cloud.aws.access_key", serverProps.getAwsAccessKey());
      }
      else
      {
        DrivenLogger.LOG.warn("EC2 discovery enabled but AWS access key not set");
      }

      if (DrivenProps.notEmpty(serverProps.getAwsSecretKey()))
      {
        settings.put("cloud.aws.secret_key", serverProps.getAwsSecretKey());
      }
      else
      {
        DrivenLogger.LOG.warn("EC2 discovery enabled but AWS secret key not set");
      }
    }

    // set elasticsearch recommended minimum master nodes
    if (hasDiscovery)
    {
      // The minimum master node count is written only when a discovery method is set.
      settings.put("discovery.zen.minimum_master_nodes", serverProps.getMinMasterNodes());
    }

    // An embedded node may run without discovery, but a remote client needs a way to find the
    // cluster. Throwing here aborts the constructor before any node is built.
    if (!hasDiscovery && !serverProps.isEsRunLocal())
    {
      throw new DrivenException("elasticsearch configured for remote access but no valid discovery method set");
    }

    return settings;
  }
}
