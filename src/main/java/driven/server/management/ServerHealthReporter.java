/*
 * Reports the server as healthy only when the index of every known index client is confirmed to
 * exist in Elasticsearch within the configured status timeout. The client list is filled once at
 * construction. Each isHealthy call sends one exists request per client.
 */
package driven.server.management;

import com.google.inject.Inject;

import driven.common.DrivenProps;
import driven.common.es.client.ESClientProvider;
import driven.common.es.index.IndexClient;
import driven.common.es.index.TimeBasedIndex;
import driven.server.es.ESStatusService;

import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.client.IndicesAdminClient;

import static driven.common.util.logging.DrivenLogger.LOG;

public class ServerHealthReporter {

    protected DrivenProps drivenProps;
    protected ESStatusService esStatusService;
    protected ESClientProvider client;
    /**
     * Filled in the constructor from the known index clients; clients that become known later are
     * not included.
     */
    protected List<IndexClient> indexClients = new ArrayList<IndexClient>();

    @Inject
    public ServerHealthReporter(ESClientProvider client, DrivenProps drivenProps, ESStatusService esStatusService) {

        this.drivenProps = drivenProps;
        this.esStatusService = esStatusService;
        this.client = client;

        for (IndexClient indexClient : IndexClient.getKnownIndexClients()) {
            indexClients.add(indexClient);
        }
    }

    public boolean isHealthy() {
        return canReadIndexes();
    }

    /**
     * @return true if we can read indexes
     */
    private boolean canReadIndexes() {
        // Every client is checked even after one fails, so each failing index is logged. The
        // result is true only when none failed, and true for an empty list.
        boolean retVal = true;
        final IndicesAdminClient indicesAdmin = client.get().admin().indices();

        for (IndexClient indexClient : indexClients) {
            try {
                // A slow or failing check throws an exception and is caught below. A response
                // saying the index is absent is logged as a read failure. A time-based index is
                // checked through its alias, which names its dated indices.
                final String name = indexClient.getTimeBasedIndex().getIndexNameFormat() == TimeBasedIndex.IndexNameFormat.FAT ? indexClient.indexName() : indexClient.getAlias();
                final IndicesExistsResponse existsResponse = indicesAdmin.prepareExists(name).execute().actionGet(drivenProps.getSystemStatusTimeout());
                if (!existsResponse.isExists()) {
                    LOG.error("unable to read from index {} within timeout {}", name, drivenProps.getSystemStatusTimeout());
                    retVal = false;
                }
            } catch (Exception e) {
                // Logged at info level under the index name, even when the alias was the name
                // queried.
                LOG.info("failed to read index {}", indexClient.indexName(), e);
                retVal = false;
            }
        }

        return retVal;
    }
}
