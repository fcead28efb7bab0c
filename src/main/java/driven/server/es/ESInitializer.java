/*
 * Checks at construction that every cluster node runs the same Elasticsearch version as the client
 * library. It then waits for at least yellow cluster health and builds and loads the entity,
 * cascading and slice index clients in that order, turning any failure into
 * DrivenServerStartupException. Loading an index first updates its reindex status. It then either
 * installs a template and an initial time-based index, or gets or creates a single index, and
 * finally updates mappings and reindex status. The built clients are exposed through getters, and
 * protected hooks let subclasses choose the index classes.
 */
package driven.server.es;

import com.google.inject.Inject;

import driven.common.es.client.ESClientProvider;
import driven.common.es.index.IndexClient;
import driven.common.es.index.TimeBasedIndex;
import driven.common.es.index.cascading.CascadingIndexClient;
import driven.common.es.index.entity.EntityIndexClient;
import driven.common.es.index.slice.SliceIndexClient;
import driven.common.es.status.IndexStatusManager;
import driven.common.reindex.ReindexStatus;
import driven.common.reindex.ReindexUtil;
import driven.common.util.ThrowableUtil;
import driven.server.DrivenServerProps;
import driven.server.DrivenServerStartupException;

import java.lang.reflect.Constructor;
import java.util.Set;

import org.elasticsearch.Version;
import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthRequest;
import org.elasticsearch.action.admin.cluster.stats.ClusterStatsNodes;
import org.elasticsearch.action.admin.cluster.stats.ClusterStatsRequest;
import org.elasticsearch.action.admin.cluster.stats.ClusterStatsResponse;
import org.elasticsearch.client.ClusterAdminClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ESInitializer {

    private static final Logger LOG = LoggerFactory.getLogger(ESInitializer.class);

    private final ESClientProvider esClientProvider;
    private final DrivenServerProps serverProps;
    /**
     * These are assigned only in the constructor, and a failed load makes the constructor throw,
     * so a constructed instance holds all three.
     */
    private final IndexClient cascadingIndex, entityIndex, sliceIndex;
    private final IndexStatusManager indexStatusManager;
    
    @Inject
    public ESInitializer(ESClientProvider esClientProvider, DrivenServerProps serverProps, IndexStatusManager indexStatusManager) throws DrivenServerStartupException {
        this.esClientProvider = esClientProvider;
        this.serverProps = serverProps;
        this.indexStatusManager = indexStatusManager;

        try {
            if (!isESVersionCorrect()) {
                // A mismatch stops startup only when allowESMismatch is off. Otherwise it is
                // logged and startup continues.
                if (!serverProps.allowESMismatch()) {
                    throw new DrivenServerStartupException("\ndriven elasticsearch client version does not match cluster's elasticsearch version. see previous errors.\n");
                } else {
                    LOG.error("\ndriven elasticsearch client version does not match cluster's elasticsearch version. see previous errors.\n");
                }
            }
        } catch (Throwable throwable) {
            ThrowableUtil.propagateIfVME(throwable);
            LOG.error("unable to validate ES version", throwable);
            // This also catches the mismatch exception thrown just above and wraps it again with
            // the "unable to start server" message.
            throw new DrivenServerStartupException("unable to start server: " + throwable.getMessage(), throwable);
        }
        
        try {
            // Index work begins only after the health request answers. Each load runs to
            // completion before the next starts, and a failure skips the rest.
            waitForESOnline();
            
            entityIndex = getInitialIndex(getEntityIndexClass());
            cascadingIndex = getInitialIndex(getCascadingIndexClass());
            sliceIndex = getInitialIndex(getSliceIndexClass());
            
        } catch (Throwable throwable) {
            ThrowableUtil.propagateIfVME(throwable);
            throw new DrivenServerStartupException("unable to start server: " + throwable.getMessage(), throwable);
        }
    }
    
    /**
     * Builds the index through its declared constructor taking an ESClientProvider (shards and
     * replicas come from the IndexManager), made accessible so non-public constructors work;
     * subclasses can swap the class via the getter hooks below.
     */
    protected IndexClient getInitialIndex(Class clazz) throws Exception {

        Constructor ctor = clazz.getDeclaredConstructor(ESClientProvider.class);
        ctor.setAccessible(true);
        // A hook returning a class that does not implement IndexClient fails this cast. The
        // constructor then aborts startup.
        IndexClient retVal = (IndexClient) ctor.newInstance(esClientProvider);

        LOG.info("processing index '{}'", retVal.indexName());
        
        loadIndex(retVal);
        
        return retVal;
    }

    public void loadIndex(IndexClient index) throws DrivenServerStartupException {

        ReindexUtil.updateExistingStatus(index, indexStatusManager);

        try {
            // FAT is the only format handled as a single named index. Every other format goes
            // through the template branch.
            if (index.getTimeBasedIndex().getIndexNameFormat() != TimeBasedIndex.IndexNameFormat.FAT) {
                // a time-based index gets its settings, mappings and alias from the template
                new IndexTemplateClient(esClientProvider).createIndexTemplate(index.getTimeBasedIndex());
                index.doCreateInitialTimeBasedIndex(System.currentTimeMillis());
                indexStatusManager.setStatusAsUpToDate(index);
            } else if (ReindexUtil.canCreateIndex(index)) {
                // In production mode a missing index throws here. Outside production mode it may
                // be created. The branch below passes preventCreation=true with
                // creationExpected=false, so a missing index there just returns false.
                getOrCreateIndex(index, serverProps.isProductionMode(), true);
            } else {
                // this index exists and upgrade is underway
                getOrCreateIndex(index, true, false);
            }

            // This runs in every branch, even when getOrCreateIndex returned false and the index
            // was not created.
            if (ReindexUtil.canUpdateTypeMappings(index)) {
                index.updateAllMappings(indexStatusManager);
            }

            // this should only happen for the currently active index
            if (ReindexUtil.hasUpgradeCompleteMessage(index)) {
                indexStatusManager.setReindexStatus(index, ReindexStatus.RUNNING_CURRENT);
                LOG.info("{} is running latest update and old index. delete old index after a backup.", index.indexName());
            }
        } catch (Exception exception) {
            LOG.error("error loading index '{}'", index.indexName(), exception);
            // The constructor catches this and wraps it once more, so the caller sees two layers
            // of "unable to start server".
            throw new DrivenServerStartupException(String.format("io error loading index '%s'", index.indexName()), exception);
        }
    }

    /**
     * Returns whether the index exists after the call. If the index is missing with both flags
     * true, it throws. If it is missing with only preventCreation true, it returns false.
     * Otherwise doIndexCreation runs.
     */
    public boolean getOrCreateIndex(IndexClient index, boolean preventCreation, boolean creationExpected) throws Exception {

        if (!index.indexExists()) {
            if (preventCreation) {
                if (creationExpected) {
                    throw new DrivenServerStartupException(
                        "index: '" + index.indexName() + "' does not exist but 'driven.productionmode' is set. index creation not allowed");
                } else {
                    return false;
                }
            }
            if (!index.doIndexCreation(System.currentTimeMillis())) {
                indexStatusManager.setStatusAsUpToDate(index);
                // Status and creation data are recorded only when doIndexCreation returns false. A
                // true result returns false at once, with nothing recorded.
                indexStatusManager.setIndexCreationData(index, serverProps.getMessagingProtocolVersion());
            } else {
                return false;
            }
        }

        LOG.info("opening index: '{}' as: '{}'", index.indexName(), index.getAlias());

        // The cluster is asked again rather than assuming success, so an index that already
        // existed reports true.
        return index.indexExists();
    }

    /**
     * Use a health request to ask ES whether its up and running and to give a chance
     * for it to start if it is not already up and running
     */
    public void waitForESOnline() {

        LOG.info("waiting for cluster status");

        ClusterHealthRequest clusterHealthRequest = new ClusterHealthRequest().waitForYellowStatus();

        // actionGet blocks the constructing thread until the health response arrives.
        esClientProvider.get().admin().cluster().health(clusterHealthRequest).actionGet();
    }

    /**
     * @return true if all ES node versions are the same as the client and none are different from each other
     * @throws DrivenServerStartupException
     */
    public boolean isESVersionCorrect() throws DrivenServerStartupException {

        ClusterAdminClient client = esClientProvider.get().admin().cluster();
        ClusterStatsRequest request = client.prepareClusterStats().request();

        ActionFuture<ClusterStatsResponse> actionFuture = client.clusterStats(request);
        ClusterStatsResponse clusterStatsResponse = actionFuture.actionGet();
        ClusterStatsNodes clusterStatsNodes = clusterStatsResponse.getNodesStats();
        // Version.CURRENT is the Elasticsearch library on this server's classpath, so each node is
        // compared against the client jar.
        String expectedESVersion = Version.CURRENT.number();

        Set<Version> versions = clusterStatsNodes.getVersions();
        boolean allVersionsMatch = true;

        // Every mismatching version is logged before returning. Because the versions come from a
        // Set, nodes that share a version are reported once. Only the node side is trimmed before
        // comparing.
        for (Version version : versions) {
            if (!expectedESVersion.equals(version.number().trim())) {
                LOG.error("FATAL VERSION ERROR: driven needs ES version: '{}' but a node is running version: '{}'", expectedESVersion, version.number());
                allVersionsMatch = false;
            }
        }

        return allVersionsMatch;
    }

    /**
     * These hooks are called from the constructor, so an override runs before the subclass's own
     * field initializers.
     */
    protected Class getCascadingIndexClass() {
        return CascadingIndexClient.class;
    }

    protected Class getEntityIndexClass() {
        return EntityIndexClient.class;
    }

    protected Class getSliceIndexClass() {
        return SliceIndexClient.class;
    }

    public IndexClient getCascadingIndexClient() {
        return cascadingIndex;
    }

    public IndexClient getEntityIndexClient() {
        return entityIndex;
    }

    public IndexClient getSliceIndexClient() {
        return sliceIndex;
    }

    public IndexStatusManager getIndexStatusManager() {
        return indexStatusManager;
    }
}
