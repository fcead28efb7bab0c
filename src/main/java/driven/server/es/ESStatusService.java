/*
 * Reports Elasticsearch cluster health, node info and cluster statistics through one cluster admin
 * client obtained at construction. Every method builds either a cluster-stats or a nodes-info
 * request and blocks on it for at most the configured system status timeout. Some methods return
 * the response or a part of it as objects. nodesReport and statsReport instead render the whole
 * response as pretty-printed, human-readable JSON text. The only state is the client and the
 * properties, both set once in the constructor.
 */
package driven.server.es;

import com.google.inject.Inject;

import driven.common.DrivenProps;
import driven.common.es.client.ESClientProvider;

import java.util.Arrays;
import java.util.List;

import org.elasticsearch.action.admin.cluster.health.ClusterHealthStatus;
import org.elasticsearch.action.admin.cluster.node.info.NodeInfo;
import org.elasticsearch.action.admin.cluster.node.info.NodesInfoRequest;
import org.elasticsearch.action.admin.cluster.node.info.NodesInfoRequestBuilder;
import org.elasticsearch.action.admin.cluster.node.info.NodesInfoResponse;
import org.elasticsearch.action.admin.cluster.stats.ClusterStatsNodes;
import org.elasticsearch.action.admin.cluster.stats.ClusterStatsRequest;
import org.elasticsearch.action.admin.cluster.stats.ClusterStatsResponse;
import org.elasticsearch.client.ClusterAdminClient;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.json.JsonXContent;

public class ESStatusService
{
  final ClusterAdminClient client;

  final DrivenProps props;

  @Inject
  public ESStatusService(final ESClientProvider client, final DrivenProps props)
  {
    // The admin client is taken from the provider once, here, and every later call reuses it
    // rather than asking the provider again.
    this.client = client.get().admin().cluster();
    this.props = props;
  }

  public ClusterHealthStatus getStatus() throws Exception
  {
    final ClusterStatsRequest request = client.prepareClusterStats().request();
    // actionGet blocks until the response arrives or the timeout elapses; on timeout it throws
    // instead of returning a partial response.
    final ClusterStatsResponse response =
        client.clusterStats(request).actionGet(props.getSystemStatusTimeout());
    return response.getStatus();
  }

  public String nodesReport() throws Exception
  {

    // humanReadable(true) adds readable forms of sizes and durations next to their raw values in
    // the rendered JSON.
    final XContentBuilder builder = JsonXContent.contentBuilder().prettyPrint().humanReadable(true);
    try
    {
      final NodesInfoRequest request = new NodesInfoRequestBuilder(client).all().request();
      final NodesInfoResponse response = client.nodesInfo(request).actionGet(props.getSystemStatusTimeout());
      // The builder opens and closes the top-level object itself so the response's fields land
      // inside a single JSON object.
      builder.startObject();
      response.toXContent(builder, ToXContent.EMPTY_PARAMS);
      builder.endObject();
      return builder.string();

    }
    finally
    {
      // Runs even when the request fails or times out, so the builder is released on every path.
      builder.close();
    }
  }

  public String statsReport() throws Exception
  {

    final XContentBuilder builder = JsonXContent.contentBuilder().prettyPrint().humanReadable(true);
    try
    {
      final ClusterStatsRequest request = client.prepareClusterStats().request();
      final ClusterStatsResponse response =
          client.clusterStats(request).actionGet(props.getSystemStatusTimeout());
      builder.startObject();
      response.toXContent(builder, ToXContent.EMPTY_PARAMS);
      builder.endObject();
      return builder.string();

    }
    finally
    {
      builder.close();
    }

  }

  public List<NodeInfo> getClusterNodes()
  {
    final NodesInfoRequest request = new NodesInfoRequestBuilder(client).all().request();
    final NodesInfoResponse response = client.nodesInfo(request).actionGet(props.getSystemStatusTimeout());
    // Arrays.asList returns a fixed-size view of the response array, so callers cannot add or
    // remove nodes from it.
    return Arrays.asList(response.getNodes());
  }

  public ClusterStatsNodes getNodesStats()
  {
    final ClusterStatsRequest request = client.prepareClusterStats().request();
    final ClusterStatsResponse response =
        client.clusterStats(request).actionGet(props.getSystemStatusTimeout());
    return response.getNodesStats();
  }

  public ClusterStatsResponse getClusterStats()
  {
    final ClusterStatsRequest request = client.prepareClusterStats().request();
    final ClusterStatsResponse response =
        client.clusterStats(request).actionGet(props.getSystemStatusTimeout());
    return response;
  }


}
