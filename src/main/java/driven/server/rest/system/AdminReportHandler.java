/*
 * Serves a JSON system report for administrators at system/admin/report. The report combines the
 * server version, Elasticsearch cluster statistics and per-node metrics fetched over HTTP. Each
 * data source is read in its own try block, so a failure in one still lets the rest of the report
 * be built. Failures are logged, and their messages are collected into an ErrorMessages list that
 * appears only when it is non-empty. Node metrics come from building a URL for each cluster node
 * and passing it to simpleHttpMapGet, which turns any failed call into an empty map.
 */
package driven.server.rest.system;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.common.DrivenProps;
import driven.common.util.logging.DrivenLogger;
import driven.server.es.ESStatusService;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.action.admin.cluster.node.info.NodeInfo;
import org.elasticsearch.action.admin.cluster.stats.ClusterStatsIndices;
import org.elasticsearch.action.admin.cluster.stats.ClusterStatsNodes;
import org.elasticsearch.action.admin.cluster.stats.ClusterStatsResponse;

/**
 * Provides admin system report views.
 */
@Produces(MediaType.APPLICATION_JSON)
@Path(AdminReportHandler.PATH)
@RequestScoped
public class AdminReportHandler extends SystemEndpointHandler {

    public static final String PATH = "system/admin";

    protected final DrivenProps drivenProps;
    protected final ESStatusService esStatusService;

    @Inject
    public AdminReportHandler(final DrivenProps drivenProps, ESStatusService esStatusService) {
        this.drivenProps = drivenProps;
        this.esStatusService = esStatusService;

    }

    @GET
    @Path("/report")
    public Response getSystemReport(@Context final HttpServletRequest req) {
        final Map<String, Object> response = new HashMap<>();


        response.put("DrivenServerVersion", drivenProps.getServerVersion());

        List<String> errorMessages = new ArrayList<>();
        // Stays null when the call throws, which skips the whole statistics block below. The
        // EsNodesStats, EsIndicesStats and EsClusterStatus keys are then absent rather than empty.
        ClusterStatsResponse clusterStats = null;
        try {
            clusterStats = esStatusService.getClusterStats();
        } catch (Exception e) {
            DrivenLogger.LOG.error("Could not retrieve ES cluster stats", e);
            errorMessages.add("Could not retrieve ES cluster stats with exception: " + e.getMessage());
        }
        if (clusterStats != null) {
            final ClusterStatsNodes nodeStats = clusterStats.getNodesStats();

            final Map<String, Object> esNodesStats = new HashMap<>();
            esNodesStats.put("versions", nodeStats.getVersions().toString());
            esNodesStats.put("osAvailableProcessors", nodeStats.getOs().getAvailableProcessors());
            // Heap and filesystem figures are raw byte counts taken from the size values, not
            // human-readable strings.
            esNodesStats.put("jvmHeapUsedBytes", nodeStats.getJvm().getHeapUsed().bytes());
            esNodesStats.put("jvmHeapMaxBytes", nodeStats.getJvm().getHeapMax().bytes());

            esNodesStats.put("fsTotalBytes", nodeStats.getFs().getTotal().bytes());
            esNodesStats.put("fsFreeBytes", nodeStats.getFs().getFree().bytes());
            esNodesStats.put("fsAvailableBytes", nodeStats.getFs().getAvailable().bytes());
            response.put("EsNodesStats", esNodesStats);


            final ClusterStatsIndices indexStats = clusterStats.getIndicesStats();

            final Map<String, Object> EsIndexStats = new HashMap<>();
            EsIndexStats.put("docsCount", indexStats.getDocs().getCount());
            EsIndexStats.put("docsDeleted", indexStats.getDocs().getDeleted());
            EsIndexStats.put("docsStoreBytes", indexStats.getStore().getSizeInBytes());
            response.put("EsIndicesStats", EsIndexStats);



            response.put("EsClusterStatus", clusterStats.getStatus().toString());
        }


        List<NodeInfo> clusterNodes = null;
        try {
            clusterNodes = esStatusService.getClusterNodes();
        } catch (Exception e) {
            DrivenLogger.LOG.error("Could not retrieve ES cluster node info", e);
            errorMessages.add("Could not retrieve ES cluster node info with exception: " + e.getMessage());
        }
        // Created even when node info could not be fetched, so NodesMetrics is always present in
        // the report, possibly as an empty object.
        final Map<String, Map> nodesMetricsMap = new HashMap<>();
        if (clusterNodes != null) {

            URI nodeUri = null;
            for (NodeInfo ni : clusterNodes) {

                Map<String, Object> nodeMetricsMap;
                try {
                    URIBuilder builder = new URIBuilder()
                            .setScheme(req.getScheme() != null ? req.getScheme() : "http")
                            .setHost(ni.getNode().getHostAddress())
                            .setPort(req.getLocalPort())
                            .setPath("/ping/metrics");
                    nodeUri = builder.build();
                    nodeMetricsMap = simpleHttpMapGet(nodeUri);

                } catch (URISyntaxException exception) {
                    DrivenLogger.LOG.error("Couldn't obtain node metrics, endpoint: {} ",
                                                nodeUri != null ? nodeUri.toString() : "error building URI",
                                                exception);
                    nodeMetricsMap = Collections.emptyMap();
                }

                // Keyed by host address, so two nodes sharing an address leave only the entry
                // written last.
                nodesMetricsMap.put(ni.getNode().getHostAddress(), nodeMetricsMap);
            }
        }


        response.put("NodesMetrics", nodesMetricsMap);


        if (errorMessages.size() != 0) {
            response.put("ErrorMessages", errorMessages);
        }


        return Response.ok(response).build();
    }

    /**
     * Issues a GET with a JSON accept header and parses the body into a map. A non-200 status, a
     * connection failure and an unparseable body all return an empty map, so callers cannot tell
     * an unreachable node from one reporting no metrics.
     */
    Map<String, Object> simpleHttpMapGet(URI uri) {


        HttpClient client = HttpClientBuilder.create().build();
        HttpGet request = new HttpGet(uri);

        // add request header
        request.addHeader("accept", "application/json");

        try {
            HttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() != 200) {
                return Collections.emptyMap();
            }
            ObjectMapper objectMapper = new ObjectMapper();
            HttpEntity entity = response.getEntity();
            String responseData = EntityUtils.toString(entity);

            return objectMapper.readValue(responseData, Map.class);


        } catch (Exception e) {
            return Collections.emptyMap();
        }
    }


}
