package driven.common.reindex;

import java.util.HashMap;
import java.util.Map;

/** The reindex state of the whole server, as reported by GET /reindex/status. */
public class ServerReindexStatus {
    /** By index name, e.g. "cascading_4". */
    public Map<String, ReindexStatus> reindexStatusMap = new HashMap<>();
    /** By step name: "Genealogy" (the cascading data), "entity_4", "slice_4". */
    public Map<String, ReindexStatus> dataMigrationStatusMap = new HashMap<>();
    public ReindexStatus bindingStatus;
    public boolean hasNewIndexes;
    public boolean hasPriorIndexes;
    public Long recordsFound;
    public Long recordsProcessed;
    public boolean restartNeeded;

    private static String newest(String[] history) {
        return history[history.length - 1];
    }

    public ReindexStatus getCascadingReindexStatus() {
        return reindexStatusMap.get(newest(ReindexUtil.CASCADING_INDEX_HISTORY));
    }

    public ReindexStatus getEntityReindexStatus() {
        return reindexStatusMap.get(newest(ReindexUtil.ENTITY_INDEX_HISTORY));
    }

    public ReindexStatus getSliceReindexStatus() {
        return reindexStatusMap.get(newest(ReindexUtil.SLICE_INDEX_HISTORY));
    }

    public ReindexStatus getBindingReindexStatus() {
        return bindingStatus;
    }

    public ReindexStatus getCascadingDataMigrationStatus() {
        return dataMigrationStatusMap.get("Genealogy");
    }

    public ReindexStatus getEntityDataMigtrationStatus() {
        return dataMigrationStatusMap.get(newest(ReindexUtil.ENTITY_INDEX_HISTORY));
    }

    public ReindexStatus getSlicegDataMigrationStatus() {
        return dataMigrationStatusMap.get(newest(ReindexUtil.SLICE_INDEX_HISTORY));
    }

    /** REINDEX_NEEDED while a restart is needed to use the new indexes. */
    public ReindexStatus getReindexRestartStatus() {
        return restartNeeded ? ReindexStatus.REINDEX_NEEDED : ReindexStatus.RUNNING_CURRENT;
    }
}
