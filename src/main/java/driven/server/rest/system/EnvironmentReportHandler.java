/*
 * Builds a diagnostic report at system/environment/report. It gathers the server version, sorted
 * property sources, JVM system properties and environment variables, memory figures, Elasticsearch
 * status, network interfaces and servlet container details. Sections are filled one after another
 * into a single map. The Elasticsearch and network sections catch their own exceptions, so the
 * report is still returned when they fail.
 */
package driven.server.rest.system;

import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.common.DrivenProps;
import driven.server.es.ESStatusService;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Provides environment read views.
 */
@Produces(MediaType.APPLICATION_JSON)
@Path(EnvironmentReportHandler.PATH)
@RequestScoped
public class EnvironmentReportHandler extends SystemEndpointHandler {

    public static final String PATH = "system/environment";

    protected final DrivenProps drivenProps;
    protected final ESStatusService esStatusService;

    @Inject
    public EnvironmentReportHandler(final DrivenProps drivenProps, ESStatusService esStatusService) {
        this.drivenProps = drivenProps;
        this.esStatusService = esStatusService;
    }

    @GET
    @Path("/report")
    public Response getEnvironmentReport(@Context final ServletContext servletContext) {
        final Map<String, Object> response = new HashMap<>();

        response.put("ServerVersion", drivenProps.getServerVersion());

        // Copying into a TreeMap orders the sources by key in the JSON output; the keys must be
        // comparable with each other.
        final TreeMap<Object,Object> propTree = new TreeMap<>();
        propTree.putAll(drivenProps.getPropertySources());
        response.put("DrivenPropertySources", propTree);

        response.put("JavaProperties", System.getProperties());
        response.put("JavaEnvironment", System.getenv());

        final Runtime runtime = Runtime.getRuntime();
        final long maxMemory = runtime.maxMemory();
        final long allocatedMemory = runtime.totalMemory();
        final long freeMemory = runtime.freeMemory();
        NumberFormat format = NumberFormat.getInstance();
        final Map<String, String> javaMemoryStatus = new HashMap<>();
        // Memory values are bytes divided by 1024, so kilobytes, formatted with the default
        // locale's grouping separators.
        javaMemoryStatus.put("free memory", String.valueOf(format.format(freeMemory / 1024)));
        javaMemoryStatus.put("allocated memory", String.valueOf(format.format(allocatedMemory / 1024)));
        javaMemoryStatus.put("max memory", String.valueOf(format.format(maxMemory / 1024)));
        // Total free memory adds the unallocated headroom to the free part of the current heap.
        // With max 4 GiB, allocated 1 GiB and free 512 MiB, that is 512 MiB + 3 GiB = 3.5 GiB,
        // shown as 3,670,016.
        javaMemoryStatus.put("total free memory", String.format(format.format((freeMemory + (maxMemory - allocatedMemory)) / 1024)));
        response.put("JavaMemory", javaMemoryStatus);

        final Map<String, String> clusterStatus = new HashMap<>();
        try {
            clusterStatus.put("ClusterStatus", esStatusService.getStatus().toString());
            clusterStatus.put("ESNodesReport", esStatusService.nodesReport());
            clusterStatus.put("ESStatsReport", esStatusService.statsReport());
        } catch (Exception exception) {
            // Because put replaces the key, a failure in nodesReport or statsReport also
            // overwrites an already stored cluster status with the offline message.
            clusterStatus.put("ClusterStatus", "offline: " + exception.getMessage());
        }
        response.put("Elasticsearch", clusterStatus);

        final Map<String, String> networkStatus = new HashMap<>();
        try {
            final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                final NetworkInterface curNetworkInterface = networkInterfaces.nextElement();
                for(InterfaceAddress curInterfaceAddress : curNetworkInterface.getInterfaceAddresses()) {
                    // Entries are keyed by the address's host name, which may trigger a reverse
                    // lookup, and addresses resolving to the same name overwrite each other. Any
                    // exception leaves the map with whatever was gathered so far.
                    networkStatus.put(curInterfaceAddress.getAddress().getHostName(), curInterfaceAddress.toString());
                }
            }
        } catch (Exception exception) {
        }
        response.put("Network", networkStatus);

        final Map<String, String> servletStatus = new HashMap<>();
        servletStatus.put("ServerInfo", servletContext.getServerInfo());
        servletStatus.put("ContextPath", servletContext.getContextPath());
        servletStatus.put("ContextName", servletContext.getServletContextName());
        response.put("ServletStatus", servletStatus);

        return Response.ok(response).build();
    }
}
