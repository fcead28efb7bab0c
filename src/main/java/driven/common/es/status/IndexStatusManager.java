/*
 * Tracks in-memory status flags for indices and data transformation steps, and writes
 * creation-metadata and reindex-message documents into an index through the Elasticsearch client.
 * Status lives in three HashMaps keyed by index name or step name, plus a single binding status,
 * all seeded in the constructor to RUNNING_CURRENT except creation status. Setters overwrite
 * entries and log the change, and the getters fall back to defaults for unknown keys, except the
 * transformation-step getter. setStatusAsUpToDate marks an index fully current by updating
 * creation, reindex and transformation status together.
 */
package driven.common.es.status;

import com.fasterxml.jackson.databind.ObjectMapper;

import driven.DrivenException;
import driven.common.es.index.IndexClient;
import driven.common.es.status.reindex.ReindexMessage;
import driven.common.reindex.ReindexStatus;
import driven.common.util.HostUtil;
import driven.common.util.logging.DrivenLogger;

import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.action.ListenableActionFuture;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.action.index.IndexResponse;

public class IndexStatusManager {
    /**
     * Keyed by IndexClient.indexName(); nothing is seeded, so every index reads as not created
     * until setIndexCreationStatus runs.
     */
    private Map<String, Boolean>        indexCreationStatus     = new HashMap<String, Boolean>();
    private Map<String, ReindexStatus>  reindexStatus           = new HashMap<String, ReindexStatus>();
    /**
     * Keyed by step name, or by the index name itself when an index reports no transformation
     * steps (see setStatusAsUpToDate).
     */
    private Map<String, ReindexStatus>  dataTransformationStatus    = new HashMap<String, ReindexStatus>();
    private ReindexStatus               bindingReindexStatus;

    /**
     * Shared by both document writers to turn ESIndexCreationData and ReindexMessage into JSON
     * source strings.
     */
    private final ObjectMapper          objectMapper;

    public IndexStatusManager() {
        objectMapper = new ObjectMapper();
        // all known indices and transformation steps start as running current
        reindexStatus.put("slice_4", ReindexStatus.RUNNING_CURRENT);
        reindexStatus.put("entity_4", ReindexStatus.RUNNING_CURRENT);
        reindexStatus.put("cascading_4", ReindexStatus.RUNNING_CURRENT);

        dataTransformationStatus.put("Genealogy", ReindexStatus.RUNNING_CURRENT);
        dataTransformationStatus.put("entity_4", ReindexStatus.RUNNING_CURRENT);
        dataTransformationStatus.put("slice_4", ReindexStatus.RUNNING_CURRENT);

        this.bindingReindexStatus = ReindexStatus.RUNNING_CURRENT;
    }

    /**
     * Records the reindexing error for the provided index & exception
     */
    public void recordReindexError(String indexName, Exception e) {
        DrivenLogger.LOG.error("failed to reindex records into '{}'", indexName, e);
    }

    /**
     * Returns the ReindexStatus for the provided index if one exists
     *
     * @return ReindexStatus
     */
    public ReindexStatus getReindexStatus(String indexName) {
        // Unknown index names yield UNAVAILABLE instead of null.
        if (!reindexStatus.containsKey(indexName)) {
            return ReindexStatus.UNAVAILABLE;
        }

        return reindexStatus.get(indexName);
    }

    public void setReindexStatus(IndexClient indexClient, ReindexStatus reindexStatus) {
        this.reindexStatus.put(indexClient.indexName(), reindexStatus);
        DrivenLogger.LOG.info("server reindex status of {} set to: {}", indexClient.indexName(), reindexStatus);
    }

    public void setDataTransformationStatus(String stepName, ReindexStatus reindexStatus) {
        this.dataTransformationStatus.put(stepName, reindexStatus);
        DrivenLogger.LOG.info("server data transformation status of {} set to: {}", stepName, reindexStatus);
    }

    public ReindexStatus getDataTransformationStatus(String stepName) {
        // Unlike getReindexStatus, this returns null for a step that was never seeded or set.
        return this.dataTransformationStatus.get(stepName);
    }

    public void setIndexCreationStatus(IndexClient indexClient, Boolean status) {
        this.indexCreationStatus.put(indexClient.indexName(), status);
    }

    public Boolean getIndexCreationStatus(String indexName) {
        // An index with no recorded entry counts as not created.
        if (this.indexCreationStatus.containsKey(indexName)) {
            return this.indexCreationStatus.get(indexName);
        } else {
            return false;
        }
    }

    public ReindexStatus getBindingReindexStatus() {
        return bindingReindexStatus;
    }

    public void setBindingReindexStatus(ReindexStatus bindingReindexStatus) {
        this.bindingReindexStatus = bindingReindexStatus;
    }

    /**
     * Adds a document describing an index's creation metadata
     */
    public void setIndexCreationData(IndexClient indexClient, String messsagingProtocolVersion) throws Exception {
        // Captures the current epoch millis, the local host name (or HostUtil's fallback) and the
        // given protocol version.
        ESIndexCreationData indexCreationData = new ESIndexCreationData(System.currentTimeMillis(), HostUtil.getHostNameOrUnknown(), messsagingProtocolVersion);
        String indexData = objectMapper.writeValueAsString(indexCreationData);

        // Type, id and routing are all fixed, so every call for one index targets the same
        // document; a second write replaces it, isCreated() then reports false, and the method
        // throws.
        IndexRequestBuilder indexRequestBuilder = indexClient.getClient().prepareIndex(indexClient.indexName(), "DrivenIndexCreationData", "DrivenIndexCreationData")
                .setRouting("DrivenIndexCreationData")
                .setSource(indexData);

        ListenableActionFuture<IndexResponse> listenableActionFuture = indexRequestBuilder.execute();
        // Blocks until the index request completes.
        IndexResponse indexResponse = listenableActionFuture.actionGet();
        // A null response, or one reporting that an existing document was updated rather than
        // created, is treated as failure.
        if (indexResponse == null || !indexResponse.isCreated()) {
            throw new DrivenException("creation metadata could not be added to a new index");
        } else if (listenableActionFuture != null && listenableActionFuture.getRootFailure() != null) {
            throw new DrivenException(listenableActionFuture.getRootFailure());
        }
    }

    public void setUpdateMessage(IndexClient indexClient, ReindexMessage reindexMessage) throws Exception {

        String messageData = objectMapper.writeValueAsString(reindexMessage);

        // No id is passed, so Elasticsearch generates one and each call adds a new message
        // document under the shared routing value.
        IndexRequestBuilder indexRequestBuilder = indexClient.getClient().prepareIndex(indexClient.indexName(), "DrivenReindexMessage")
                .setRouting("DrivenReindexMessage")
                .setSource(messageData);

        ListenableActionFuture<IndexResponse> listenableActionFuture = indexRequestBuilder.execute();
        IndexResponse indexResponse = listenableActionFuture.actionGet();
        if (indexResponse == null || !indexResponse.isCreated()) {
            throw new DrivenException("update message could not be added to a new index");
        } else if (listenableActionFuture.getRootFailure() != null) {
            throw new DrivenException(listenableActionFuture.getRootFailure());
        }
    }

    /**
     * Sets the creation flag, then reindex status, then transformation status, each to its
     * up-to-date value.
     */
    public void setStatusAsUpToDate(IndexClient indexClient){
        setIndexCreationStatus(indexClient, true);
        setReindexStatus(indexClient,ReindexStatus.RUNNING_CURRENT);

        // Indices with transformation steps update each named step; otherwise the status is stored
        // under the index name, matching the entity_4 and slice_4 entries seeded in the
        // constructor.
        if (indexClient.hasDataTransformationStep()) {
            setDataTransformationStatus(indexClient, ReindexStatus.RUNNING_CURRENT);
        } else {
            setDataTransformationStatus(indexClient.indexName(), ReindexStatus.RUNNING_CURRENT);
        }
    }

    public void setDataTransformationStatus(IndexClient indexClient, ReindexStatus reindexStatus) {
        // Gives every step name the client reports the same status, logging each one through the
        // single-step setter.
        for(String curJob : indexClient.getDataTransformationStepNames()) {
            setDataTransformationStatus(curJob, reindexStatus);
        }
    }


}
