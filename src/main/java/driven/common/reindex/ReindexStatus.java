package driven.common.reindex;

/** Where an index (or a data transformation step) stands in the reindex process. */
public enum ReindexStatus {
    RUNNING_CURRENT, REINDEX_NEEDED, IN_PROGRESS, REINDEX_PERFORMED, UNAVAILABLE
}
