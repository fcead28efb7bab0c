/*
 * Works out, for each index client, whether older-named indexes exist next to the current one, and
 * records the result as creation, reindex and data transformation statuses in an
 * IndexStatusManager. A ServerReindexStatus snapshot is then read by getCurrentStep, which reports
 * work already in progress, and by getNeededStep, which picks the next step to start.
 * getStepServerPath turns a startable step into a request path. isAllCurrent combines the recorded
 * statuses to decide whether every tracked index and the Genealogy data transformation are
 * current.
 */
package driven.common.reindex;

import driven.common.es.index.IndexClient;
import driven.common.es.status.IndexStatusManager;
import driven.common.es.status.reindex.ReindexCompleted;
import driven.common.es.status.reindex.ReindexDataTransformationDone;

import static driven.common.util.logging.DrivenLogger.LOG;

public class ReindexUtil {
    // array sorted in ascending version history order. last element is newest, first is oldest
    public static final String[] CASCADING_INDEX_HISTORY = new String[]{"cascading",
            "cascading_1", "cascading_2", "cascading_3", "cascading_4"};
    public static final String[] ENTITY_INDEX_HISTORY = new String[]{"entity",
            "entity_1", "entity_2", "entity_3", "entity_4"};
    /**
     * Slice history has only two entries, so its newest name is slice_4, which matches the literal
     * used by hasAllIndexes and isReindexNeeded, as do entity_4 and cascading_4.
     */
    public static final String[] SLICE_INDEX_HISTORY = new String[]{"slice_3", "slice_4"};
    public static final String Q_PARAM_START_DATE = "startDate";
    public static final String Q_PAREM_INDEX_DAYS = "indexDays";

    /**
     * Most work steps come in pairs: a step that starts the work and a _RUNNING step reported
     * while that work is in progress.
     */
    public enum ReindexStep {

        REINDEX_NEEDED, CREATE_NEW_INDEX, ENTITY, ENTITY_RUNNING, CASCADING,
        CASCADING_RUNNING, SLICE, SLICE_RUNNING, BINDING, BINDING_RUNNING, ENTITY_DATA,
        ENTITY_DATA_RUNNING, CASCADING_DATA, CASCADING_DATA_RUNNING, RESTART_NEEDED, RUNNING_CURRENT,
        DELETE_OLD_INDEXES, INVALID_STATE;

        /**
         * valueOf needs an exact, case-sensitive constant name. An unknown name is logged and
         * mapped to INVALID_STATE instead of throwing. A null name is not caught, because valueOf
         * throws NullPointerException for it.
         */
        public static ReindexStep fromString(String stepName) {
            ReindexStep retVal;
            try {
                retVal = ReindexStep.valueOf(stepName);
            } catch (IllegalArgumentException exception) {
                LOG.error("invalid ReindexStep {}", stepName, exception);
                retVal = INVALID_STATE;
            }

            return retVal;
        }

    }



    /**
     * return the first step currently needing to complete. running steps take priority over non running
     *
     * @param serverReindexStatus
     * @return currentState
     */
    public static ReindexStep getCurrentStep(ServerReindexStatus serverReindexStatus) {

        // In-progress checks run in a fixed order and the first hit wins, e.g. with both slice and
        // entity IN_PROGRESS the result is SLICE_RUNNING.
        if (serverReindexStatus.getCascadingReindexStatus() == ReindexStatus.IN_PROGRESS) {
            return ReindexStep.CASCADING_RUNNING;
        }

        if (serverReindexStatus.getCascadingDataMigrationStatus() == ReindexStatus.IN_PROGRESS) {
            return ReindexStep.CASCADING_DATA_RUNNING;
        }

        if (serverReindexStatus.getSliceReindexStatus() == ReindexStatus.IN_PROGRESS) {
            return ReindexStep.SLICE_RUNNING;
        }

        // An in-progress slice data migration has no step of its own and is reported as
        // INVALID_STATE.
        if (serverReindexStatus.getSlicegDataMigrationStatus() == ReindexStatus.IN_PROGRESS) {
            return ReindexStep.INVALID_STATE;
        }

        if (serverReindexStatus.getEntityReindexStatus() == ReindexStatus.IN_PROGRESS) {
            return ReindexStep.ENTITY_RUNNING;
        }

        if (serverReindexStatus.getEntityDataMigtrationStatus() == ReindexStatus.IN_PROGRESS) {
            return ReindexStep.INVALID_STATE;
        }

        if (serverReindexStatus.getBindingReindexStatus() == ReindexStatus.IN_PROGRESS) {
            return ReindexStep.BINDING_RUNNING;
        }

        // A pending restart is reported only when nothing is in progress.
        if (serverReindexStatus.getReindexRestartStatus() == ReindexStatus.REINDEX_NEEDED) {
            return ReindexStep.RESTART_NEEDED;
        }

        // Null means no running work and no pending restart, so callers must handle a null step.
        return null; // completed
    }

    /**
     * first process to find a needed step will return a value. leaf indexes assumed current if their parent has not
     * been reindexed yet
     *
     * @param serverReindexStatus
     * @return neededStep
     */
    public static ReindexStep getNeededStep(ServerReindexStatus serverReindexStatus) {

        // hasNewIndexes is read as a field, and until it is true no other status is looked at.
        if (!serverReindexStatus.hasNewIndexes) {
            return ReindexStep.CREATE_NEW_INDEX;
        }

        // Index reindexes are checked before data migrations, in the order entity, cascading,
        // slice, binding. E.g. entity RUNNING_CURRENT with cascading and slice both REINDEX_NEEDED
        // yields CASCADING.
        if (serverReindexStatus.getEntityReindexStatus() == ReindexStatus.REINDEX_NEEDED) {
            return ReindexStep.ENTITY;
        }

        if (serverReindexStatus.getCascadingReindexStatus() == ReindexStatus.REINDEX_NEEDED) {
            return ReindexStep.CASCADING;
        }

        if (serverReindexStatus.getSliceReindexStatus() == ReindexStatus.REINDEX_NEEDED) {
            return ReindexStep.SLICE;
        }

        if (serverReindexStatus.getBindingReindexStatus() == ReindexStatus.REINDEX_NEEDED) {
            return ReindexStep.BINDING;
        }

        // A pending entity data migration is reported as INVALID_STATE rather than ENTITY_DATA.
        if (serverReindexStatus.getEntityDataMigtrationStatus() == ReindexStatus.REINDEX_NEEDED) {
            return ReindexStep.INVALID_STATE;
        }

        if (serverReindexStatus.getCascadingDataMigrationStatus() == ReindexStatus.REINDEX_NEEDED) {
            return ReindexStep.CASCADING_DATA;
        }

        if (serverReindexStatus.getReindexRestartStatus() == ReindexStatus.REINDEX_NEEDED) {
            return ReindexStep.RESTART_NEEDED;
        }

        // All five of these statuses must be RUNNING_CURRENT. The slice statuses are not part of
        // this check. With all five current and hasPriorIndexes true, the result is
        // DELETE_OLD_INDEXES.
        if ((serverReindexStatus.getCascadingReindexStatus() == ReindexStatus.RUNNING_CURRENT) &&
                (serverReindexStatus.getCascadingDataMigrationStatus() == ReindexStatus.RUNNING_CURRENT) &&
                (serverReindexStatus.getEntityDataMigtrationStatus() == ReindexStatus.RUNNING_CURRENT) &&
                (serverReindexStatus.getEntityReindexStatus() == ReindexStatus.RUNNING_CURRENT) &&
                (serverReindexStatus.getBindingReindexStatus() == ReindexStatus.RUNNING_CURRENT)) {

            if (serverReindexStatus.hasPriorIndexes) {
                return ReindexStep.DELETE_OLD_INDEXES;
            }
            return ReindexStep.RUNNING_CURRENT;
        }

        // Any other mix, such as a status of REINDEX_PERFORMED or UNAVAILABLE, ends here.
        return ReindexStep.INVALID_STATE;
    }

    public static String getStepServerPath(ReindexStep reindexStep) {

        String retVal;

        // Switching on a null step throws NullPointerException.
        switch (reindexStep) {

            case CREATE_NEW_INDEX:
                retVal = "/reindex/createNewIndexes";
                break;
            case ENTITY:
                // With the current arrays this gives "/reindex/start/entity_4".
                retVal = "/reindex/start/" + ENTITY_INDEX_HISTORY[ENTITY_INDEX_HISTORY.length - 1];
                break;
            case CASCADING:
                retVal = "/reindex/start/" + CASCADING_INDEX_HISTORY[CASCADING_INDEX_HISTORY.length - 1];
                break;
            case SLICE:
                retVal = "/reindex/start/" + SLICE_INDEX_HISTORY[SLICE_INDEX_HISTORY.length - 1];
                break;
            case BINDING:
                retVal = "/reindex/start/Binding";
                break;
            case CASCADING_DATA:
                retVal = "/reindex/start/Genealogy";
                break;

            // Every step without a start request returns null, including DELETE_OLD_INDEXES and
            // the entity data steps through default.
            case RESTART_NEEDED:
            //no server calls needed here
            case RUNNING_CURRENT:
            case INVALID_STATE:
            case CASCADING_DATA_RUNNING:
            case CASCADING_RUNNING:
            case BINDING_RUNNING:
            case ENTITY_RUNNING:
            case SLICE_RUNNING:
            default:
                retVal = null;
                break;
        }
        return retVal;
    }

    /**
     * updates the index status
     *
     * @param indexClient
     */
    public static void updateExistingStatus(IndexClient indexClient, IndexStatusManager indexStatusManager) {
        // The index falls into one of four cases: old and current indexes both exist, only an old
        // one exists, only the current one exists, or neither exists.
        String indexName = indexClient.indexName();

        if (hasMultipleVersions(indexClient)) {
            // detect need for reindex operation to complete.
            indexStatusManager.setIndexCreationStatus(indexClient, true);
            if (canCreateIndex(indexClient)) {
                if (!hasUpgradeCompleteMessage(indexClient)) {
                    // note: this does not check any in progress work to re-enable as running current
                    LOG.info("reindex needed from {} to {}", getPreviousActiveIndexName(indexClient), indexName);
                    indexStatusManager.setReindexStatus(indexClient, ReindexStatus.REINDEX_NEEDED);
                } else {
                    LOG.info("{} has {} message", indexClient.indexName(), ReindexCompleted.class.getSimpleName());
                    indexStatusManager.setReindexStatus(indexClient, ReindexStatus.RUNNING_CURRENT);
                }
                // check if data transformation step needed and is completed
                if (indexClient.hasDataTransformationStep()) {
                    if (indexClient.hasDataTransformationCompleteMessage()) {
                        LOG.info("{} has {} message", indexClient.indexName(), ReindexDataTransformationDone.class
                                .getSimpleName());
                        indexStatusManager.setDataTransformationStatus(indexName, ReindexStatus.RUNNING_CURRENT);
                    } else {
                        LOG.info("data change needed in {}", indexName);
                        indexStatusManager.setDataTransformationStatus(indexName, ReindexStatus.REINDEX_NEEDED);
                    }
                } else {
                    indexStatusManager.setDataTransformationStatus(indexClient.indexName(), ReindexStatus.RUNNING_CURRENT);
                    LOG.info("{} does not require a data transformation step", indexName);
                }

            } else {
                // still needs upgrade
                if (hasUpgradeCompleteMessage(indexClient)) {
                    //still needs online check
                    LOG.info("index found: '{}'. status unavailable until online check complete", indexName);
                    // REINDEX_PERFORMED records that the reindex finished but the online check has
                    // not yet run.
                    indexStatusManager.setReindexStatus(indexClient, ReindexStatus.REINDEX_PERFORMED);
                } else {
                    if (!isAllCurrent(indexStatusManager)) {
                        LOG.info("index found: '{}'. status unavailable until online check complete", indexName);
                        indexStatusManager.setReindexStatus(indexClient, ReindexStatus.UNAVAILABLE);
                    } else {
                        LOG.info("current index needs online check. marking '{}' as status unavailable until check complete", indexName);
                        indexStatusManager.setReindexStatus(indexClient, ReindexStatus.UNAVAILABLE);
                    }
                }
            }
        } else if (needsNewIndexCreatedForReindex(indexClient)) {
            LOG.info("index creation and reindex needed to updated from {} to {}",
                    getPreviousActiveIndexName(indexClient), indexName);
            indexStatusManager.setIndexCreationStatus(indexClient, false);
            indexStatusManager.setReindexStatus(indexClient, ReindexStatus.REINDEX_NEEDED);
            // data transformation is needed only if the index has that step
            if (indexClient.hasDataTransformationStep()) {
                indexStatusManager.setDataTransformationStatus(indexName, ReindexStatus.REINDEX_NEEDED);
            } else {
                indexStatusManager.setDataTransformationStatus(indexName, ReindexStatus.RUNNING_CURRENT);
            }
        } else if (indexClient.indexExists()) {
            indexStatusManager.setIndexCreationStatus(indexClient, true);
            if (hasUpgradeCompleteMessage(indexClient)) {
                indexStatusManager.setReindexStatus(indexClient, ReindexStatus.RUNNING_CURRENT);
            }
        } else {
            if (indexClient.indexExists()) {
                throw new RuntimeException("invalid state for index:" + indexName);
            }
            // Neither index exists, so this is a fresh install. Only creation status is recorded,
            // and the reindex and data transformation statuses are left unset.
            indexStatusManager.setIndexCreationStatus(indexClient, false);
        }
    }

    public static boolean canCreateIndex(IndexClient indexClient) {
        // isNewInstall already requires that no old index exists, so the result is true exactly
        // when no prior-named index exists.
        return isNewInstall(indexClient) || !hasOldIndex(indexClient);
    }

    // returns null if no old/obsolete indexes
    public static String getPreviousActiveIndexName(IndexClient indexClient) {
        // Prior names are scanned from the end, and the first one that exists wins. E.g. with
        // prior names entity, entity_1, entity_2, where only entity and entity_1 exist, the result
        // is entity_1. An empty array gives null.
        String previousIndex = null;

        String[] names = indexClient.getAllPriorIndexNames();

        for (int i = names.length - 1; i >= 0; i--) {
            if (indexClient.indexExists(names[i])) {
                previousIndex = names[i];
                break;
            }
        }

        return previousIndex;
    }

    public static Boolean needsESReindex(IndexClient indexClient) {
        // True only when an old index exists and the current index lacks ReindexCompleted. The
        // result is a boxed Boolean.
        if (!hasOldIndex(indexClient)) {
            return false;
        }
        return !hasUpgradeCompleteMessage(indexClient);
    }

    public static Boolean hasAllIndexes(IndexStatusManager indexStatusManager) {
        // Only the three newest names are checked, and binding is not part of this test.
        return indexStatusManager.getIndexCreationStatus("entity_4")
                && indexStatusManager.getIndexCreationStatus("cascading_4")
                && indexStatusManager.getIndexCreationStatus("slice_4");
    }

    /**
     * Together with needsNewIndexCreatedForReindex and isNewInstall, this covers every case except
     * the one where only the current index exists.
     */
    private static boolean hasMultipleVersions(IndexClient indexClient) {
        return hasOldIndex(indexClient) && indexClient.indexExists();
    }

    private static boolean needsNewIndexCreatedForReindex(IndexClient indexClient) {
        return hasOldIndex(indexClient) && !indexClient.indexExists();
    }

    private static boolean isNewInstall(IndexClient indexClient) {
        return !hasOldIndex(indexClient) && !indexClient.indexExists();
    }

    public static boolean canUpdateTypeMappings(IndexClient indexClient) {
        // Mapping updates need the current index to exist and either no old index or a finished
        // reindex marked by ReindexCompleted.
        return indexClient.indexExists() && (!hasOldIndex(indexClient)
                || (hasMultipleVersions(indexClient) && hasUpgradeCompleteMessage(indexClient)));
    }

    public static boolean hasUpgradeCompleteMessage(IndexClient indexClient) {
        // Returning early means hasReindexStatusMessage is only asked about an index that exists.
        if (!indexClient.indexExists()) {
            return false;
        }
        return (indexClient.hasReindexStatusMessage(ReindexCompleted.class));
    }

    public static boolean hasOldIndex(IndexClient indexClient) {
        // Only whether the count is nonzero matters. An empty list of prior names gives false.
        int oldIndexFound = 0;
        for (String oldIndexName : indexClient.getAllPriorIndexNames()) {
            if (indexClient.indexExists(oldIndexName)) {
                oldIndexFound++;
            }
        }
        return oldIndexFound != 0;
    }

    /**
     * Checks the reindex status of all cluster indexes
     * @param indexStatusManager
     * @return true if any/all reindexes needed
     */
    private static boolean isReindexNeeded(IndexStatusManager indexStatusManager) {
        // A single index that is not RUNNING_CURRENT is enough to report that a reindex is needed.
        return ( ReindexStatus.RUNNING_CURRENT != indexStatusManager.getReindexStatus("cascading_4")) ||
                (ReindexStatus.RUNNING_CURRENT != indexStatusManager.getReindexStatus("entity_4"))    ||
                (ReindexStatus.RUNNING_CURRENT != indexStatusManager.getReindexStatus("slice_4"));
    }

    /**
     * Checks the data transformation status
     * @param indexStatusManager
     * @return true if data transformation is needed
     */
    private static boolean isDataTransformationNeeded(IndexStatusManager indexStatusManager) {
        // Only the Genealogy transformation is tracked here, which is the same name the
        // CASCADING_DATA start path uses.
        return (ReindexStatus.RUNNING_CURRENT != indexStatusManager.getDataTransformationStatus("Genealogy"));
    }

    /**
     * Checks if all needed search indexes are running, online checks are complete and data transformation complete
     * @param indexStatusManager
     * @return true if all search is current and ready for use
     */
    public static boolean isAllCurrent(IndexStatusManager indexStatusManager) {
        // Checks run from the cheapest condition to the broadest, and the first one that fails
        // returns false.
        if (!ReindexUtil.hasAllIndexes(indexStatusManager)) {
            return false;
        }
        if (ReindexUtil.isReindexNeeded(indexStatusManager)) {
            return false;
        }
        // binding should be current if all other indexes are so it is just included.
        if (indexStatusManager.getBindingReindexStatus() != ReindexStatus.RUNNING_CURRENT) {
            return false;
        }
        if (ReindexUtil.isDataTransformationNeeded(indexStatusManager)) {
            return false;
        }
        return true;
    }
}
