/*
 * Drives Elasticsearch reindexing for the entity, cascading and slice indexes. It creates each
 * index and flags it as needing a reindex, then picks a job for a target index and runs it on a
 * shared ten-thread scheduler. Jobs receive this manager and call back into its record methods,
 * which log progress, update the status manager and keep the found and processed counters.
 * getReindexStatus reads those counters and the status manager to build one snapshot for callers.
 */
package driven.server.es.reindex;

import com.google.inject.Inject;

import driven.DrivenException;
import driven.common.DrivenProps;
import driven.common.es.index.IndexClient;
import driven.common.es.index.cascading.CascadingIndexClient;
import driven.common.es.index.entity.EntityIndexClient;
import driven.common.es.status.IndexStatusManager;
import driven.common.es.status.reindex.ReindexCompleted;
import driven.common.es.status.reindex.ReindexDataTransformationDone;
import driven.common.es.status.reindex.ReindexStarted;
import driven.common.reindex.ReindexStatus;
import driven.common.reindex.ReindexUtil;
import driven.common.reindex.ServerReindexStatus;
import driven.common.util.HostUtil;
import driven.common.util.logging.DrivenLogger;
import driven.server.es.ESInitializer;
import driven.server.es.ESStatusService;
import driven.server.management.ServerStatus;
import driven.server.management.ServerStatusManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ReindexManager {
    private final ESInitializer esInitializer;
    private final IndexClient cascadingIndexClient;
    private final IndexClient entityIndexClient;
    private final IndexClient sliceIndexClient;
    /**
     * One pool is shared by every job this manager schedules, so up to ten job runs can execute at
     * the same moment.
     */
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;
    private final ESStatusService esStatusService;
    private final ServerStatusManager serverStatusManager;
    private final IndexStatusManager indexStatusManager;
    private final DrivenProps drivenProps;
    /**
     * Jobs write these counters through recordReindexStarted and recordReindexProgress, and
     * getReindexStatus reads them back. They describe only the latest started reindex, because
     * each new start resets the processed count to zero.
     */
    private Long recordsFound = 0L;
    private Long recordsProcessed = 0L;
    /**
     * Only callers of setRestartNeeded change this flag, and it is reported as-is in the status
     * snapshot.
     */
    private boolean restartNeeded = false;

    @Inject
    public ReindexManager(ESInitializer esInitializer, DrivenProps drivenProps, ESStatusService esStatusService,
            ServerStatusManager serverStatusManager) {
        this.esInitializer = esInitializer;
        this.drivenProps = drivenProps;
        this.serverStatusManager = serverStatusManager;
        // The status manager and the three index clients are taken from the initializer once, at
        // construction.
        this.indexStatusManager = esInitializer.getIndexStatusManager();
        this.esStatusService = esStatusService;
        this.cascadingIndexClient = esInitializer.getCascadingIndexClient();
        this.entityIndexClient = esInitializer.getEntityIndexClient();
        this.sliceIndexClient = esInitializer.getSliceIndexClient();
        this.scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(10);
    }

    /**
     * Runs the same four steps for each index in turn: get or create it, store creation data
     * tagged with the messaging protocol version, mark it REINDEX_NEEDED, then mark creation done.
     * Any exception stops the sequence and leaves the later indexes untouched.
     */
    public void createAllIndexes() throws Exception {
        final String messagingProtocol = drivenProps.getMessagingProtocolVersion();
        final boolean isProductionMode = drivenProps.isProductionMode();

        esInitializer.getOrCreateIndex(entityIndexClient, isProductionMode, true);
        indexStatusManager.setIndexCreationData(entityIndexClient, messagingProtocol);
        indexStatusManager.setReindexStatus(entityIndexClient, ReindexStatus.REINDEX_NEEDED);
        indexStatusManager.setIndexCreationStatus(entityIndexClient, true);

        esInitializer.getOrCreateIndex(cascadingIndexClient, isProductionMode, true);
        indexStatusManager.setIndexCreationData(cascadingIndexClient, messagingProtocol);
        indexStatusManager.setReindexStatus(cascadingIndexClient, ReindexStatus.REINDEX_NEEDED);
        indexStatusManager.setIndexCreationStatus(cascadingIndexClient, true);

        esInitializer.getOrCreateIndex(sliceIndexClient, isProductionMode, true);
        indexStatusManager.setIndexCreationData(sliceIndexClient, messagingProtocol);
        indexStatusManager.setReindexStatus(sliceIndexClient, ReindexStatus.REINDEX_NEEDED);
        indexStatusManager.setIndexCreationStatus(sliceIndexClient, true);
    }

    /**
     * Posts a started message and finds the previous active index to use as the source. It then
     * builds the job that matches the target client's exact class, initializes it and schedules it
     * to run every second after a five-second delay. A null startDate changes only the log line
     * and is passed on to the job.
     */
    public void startReindex(IndexClient toIndexClient, Date startDate) throws Exception {

        if (startDate != null) {
            DrivenLogger.LOG.info("request for reindex into {} starting on {}", toIndexClient.indexName(), new SimpleDateFormat(
                    "yyyy-MM-dd").format(startDate));
        }
        else {
            DrivenLogger.LOG.info("request for reindex into {}",toIndexClient.indexName());
        }
        indexStatusManager.setUpdateMessage(toIndexClient, new ReindexStarted(HostUtil.getHostNameOrUnknown(), startDate));
        final String fromIndex = ReindexUtil.getPreviousActiveIndexName(toIndexClient);

        try {
            final ESReindexJob esReindexJob;
            // The comparison is on exact class, so a subclass of either client type does not match
            // and falls through to the slice job.
            if(toIndexClient.getClass() == CascadingIndexClient.class) {
                esReindexJob = new CascadingReindexJob(fromIndex, toIndexClient, startDate,
                        drivenProps.reindexScrollSize(),
                                                         drivenProps.reindexWaitMinutes(),
                                                         this, indexStatusManager,
                                                         drivenProps.reindexUsesFlush(),
                                                         drivenProps.isForceReindexSet(), esStatusService);
            }
            else if(toIndexClient.getClass() == EntityIndexClient.class) {
                esReindexJob = new EntityReindexJob(fromIndex, toIndexClient, startDate,
                        drivenProps.reindexScrollSize(),
                        drivenProps.reindexWaitMinutes(),
                        this, indexStatusManager,
                        drivenProps.reindexUsesFlush(),
                        drivenProps.isForceReindexSet(), esStatusService);
            }
            else {
                esReindexJob = new SliceReindexJob(fromIndex, toIndexClient, startDate,
                        drivenProps.reindexScrollSize(),
                        drivenProps.reindexWaitMinutes(),
                        this, indexStatusManager,
                        drivenProps.reindexUsesFlush(),
                        drivenProps.isForceReindexSet(), esStatusService);
            }


            // init runs on the calling thread, so its exceptions reach the catch below; exceptions
            // thrown later inside scheduled runs do not.
            esReindexJob.init();
            scheduledThreadPoolExecutor.scheduleAtFixedRate(esReindexJob,
                    5000,
                    1000, TimeUnit.MILLISECONDS);
            indexStatusManager.setUpdateMessage(toIndexClient, new ReindexCompleted(HostUtil.getHostNameOrUnknown()));
        }
        catch(Exception e) {
            DrivenLogger.LOG.error("unable to perform ESindex upgrade on: "+toIndexClient.indexName(), e);
            // A failure while building, initializing or scheduling the job takes the server
            // offline before the exception is rethrown. Failures in the started message or the
            // source lookup above the try propagate without changing server status.
            serverStatusManager.setServerStatus(ServerStatus.OFFLINE);
            throw e;
        }
    }

    /**
     * Rebinds data into the cascading index, and a null fromIndex falls back to that index's
     * previous active index. Unlike startReindex, it schedules with no initial delay, posts no
     * status message and leaves server status alone on failure.
     */
    public void startBindingReindex( String fromIndex, Date startDate) throws Exception {
        if(fromIndex == null) {
            fromIndex = ReindexUtil.getPreviousActiveIndexName(cascadingIndexClient);
        }
        final ESReindexJob esReindexJob = new BindingReindexJob(fromIndex, cascadingIndexClient, startDate,
                drivenProps.reindexScrollSize(),
                drivenProps.reindexWaitMinutes(),
                this, indexStatusManager,
                drivenProps.reindexUsesFlush(),
                drivenProps.isForceReindexSet(), esStatusService);
        esReindexJob.init();
        scheduledThreadPoolExecutor.scheduleAtFixedRate(esReindexJob,
                0,
                1000, TimeUnit.MILLISECONDS);

    }

    /**
     * startDate and daysToIndex are both optional, but a day count needs a start date, while a
     * start date alone is accepted. The job works only on the cascading index and starts running
     * at once.
     */
    public void startGeneologyReindex(Date startDate, final Integer daysToIndex) throws Exception {
        if(daysToIndex != null && startDate == null) {
            throw new DrivenException("days to index can not be specified without a start date");
        }

        final GenealogyReindexJob esReindexJob = new GenealogyReindexJob(cascadingIndexClient,
                drivenProps.reindexScrollSize(),
                drivenProps.reindexWaitMinutes(),
                this, indexStatusManager,
                drivenProps.reindexUsesFlush(),
                drivenProps.isForceReindexSet(), esStatusService, startDate, daysToIndex) {

        };


        esReindexJob.init();
        scheduledThreadPoolExecutor.scheduleAtFixedRate(esReindexJob,
                0,
                1000, TimeUnit.MILLISECONDS);
    }


    public Long getRecordsFound() {
        return recordsFound;
    }

    public Long getRecordsProcessed() {
        return recordsProcessed;
    }

    public boolean isRestartNeeded() {
        return restartNeeded;
    }

    public void setRestartNeeded(boolean restartNeeded) {
        this.restartNeeded = restartNeeded;
    }

    /**
     * A job calls this when it learns the total. It stores that total, resets the processed count
     * to zero and marks the index IN_PROGRESS.
     */
    protected void recordReindexStarted(IndexClient indexClient, final Long recordsFound) {
        DrivenLogger.LOG.info("starting reindex {}' ", indexClient.indexName());
        this.recordsFound = recordsFound;
        this.recordsProcessed = 0L;
        indexStatusManager.setReindexStatus(indexClient, ReindexStatus.IN_PROGRESS);

    }

    protected void recordReindexProgress(final String indexName, final long recordsProcessed, final long recordsRemaining,
            final long recordsTotal) {
        // Integer math gives the percent done out of the total. For example, a total of 200 with
        // 50 remaining gives 150*100/200 = 75. A total of zero throws ArithmeticException.
        final long reindexPercent = (recordsTotal - recordsRemaining) * 100 / recordsTotal;
        DrivenLogger.LOG.info("reindexed {} docs into '{}', {} remaining of {} ( about {}% )", recordsProcessed, indexName, recordsRemaining,
                recordsTotal, reindexPercent);
        // Adds this batch to the running count rather than replacing it, so the argument is a
        // per-call count from the job.
        this.recordsProcessed = this.recordsProcessed + recordsProcessed;

    }

    /**
     * Transformation status is keyed by the source string, not the index. It appears in
     * getReindexStatus only when source is one of the three keys read there.
     */
    public void recordDataTransformationStarted(final String source, final IndexClient indexClient) {
        DrivenLogger.LOG.info("starting data {}' ", indexClient.indexName());
        indexStatusManager.setDataTransformationStatus(source,ReindexStatus.IN_PROGRESS);
    }

    public void recordDataTransformationDone(final String source,final IndexClient indexClient) throws Exception {
        DrivenLogger.LOG.info("{} done transforming data in '{}'", source, indexClient.indexName());
        indexStatusManager.setUpdateMessage(indexClient, new ReindexDataTransformationDone(HostUtil.getHostNameOrUnknown()));
        indexStatusManager.setDataTransformationStatus(source, ReindexStatus.RUNNING_CURRENT);
    }

    /**
     * Posts a completed message carrying this host's name, then sets the index to RUNNING_CURRENT.
     */
    public void recordReindexDone(final String source, final IndexClient indexClient) throws Exception {
        DrivenLogger.LOG.info("{} done reindexing into '{}'", source, indexClient.indexName());
        indexStatusManager.setUpdateMessage(indexClient, new ReindexCompleted(HostUtil.getHostNameOrUnknown()));
        indexStatusManager.setReindexStatus(indexClient, ReindexStatus.RUNNING_CURRENT);
    }

    /**
     * Builds a fresh snapshot on each call. Reindex status is keyed by index name for all three
     * clients, and data migration status uses fixed source keys.
     */
    public ServerReindexStatus getReindexStatus() {
        final ServerReindexStatus serverReindexStatus = new ServerReindexStatus();

        serverReindexStatus.reindexStatusMap.put( cascadingIndexClient.indexName(),indexStatusManager.getReindexStatus(cascadingIndexClient.indexName()));
        serverReindexStatus.reindexStatusMap.put( entityIndexClient.indexName(), indexStatusManager.getReindexStatus(entityIndexClient.indexName()));
        serverReindexStatus.reindexStatusMap.put( sliceIndexClient.indexName(), indexStatusManager.getReindexStatus(sliceIndexClient.indexName()));

        serverReindexStatus.bindingStatus = indexStatusManager.getBindingReindexStatus();

        serverReindexStatus.dataMigrationStatusMap.put("Genealogy", indexStatusManager.getDataTransformationStatus("Genealogy"));
        serverReindexStatus.dataMigrationStatusMap.put("entity_4", indexStatusManager.getDataTransformationStatus("entity_4"));
        serverReindexStatus.dataMigrationStatusMap.put("slice_4", indexStatusManager.getDataTransformationStatus("slice_4"));

        serverReindexStatus.hasNewIndexes = ReindexUtil.hasAllIndexes(indexStatusManager);
        // True if any of the three indexes still has an older index behind it.
        serverReindexStatus.hasPriorIndexes =    ReindexUtil.hasOldIndex(cascadingIndexClient) || ReindexUtil.hasOldIndex(entityIndexClient) ||ReindexUtil.hasOldIndex(sliceIndexClient);
        serverReindexStatus.recordsFound = getRecordsFound();
        serverReindexStatus.recordsProcessed = getRecordsProcessed();
        serverReindexStatus.restartNeeded = isRestartNeeded();

        return serverReindexStatus;
    }

}
