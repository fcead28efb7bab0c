/*
 * Holds one TimeBasedIndex per IndexType, built once in the constructor, and resolves which index
 * a process type, put item or time interval belongs to. The general and slice indexes take shard
 * count, replica count and name format from DrivenProps; the entity index takes shards and
 * replicas from properties but always uses the FAT format. All lookups are plain reads of the map,
 * which getAllIndexes exposes as a read-only view.
 */
package driven.common.es.index;

import com.google.inject.Inject;

import driven.common.DrivenProps;
import driven.management.meta.ProcessType;
import driven.management.rest.PutItem;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.Collection;
import java.util.EnumMap;

import org.joda.time.Interval;

public class IndexManager {

    /**
     * Only three types are filled in the constructor, so get returns null for any other type.
     */
    private EnumMap<TimeBasedIndex.IndexType, TimeBasedIndex> indexMap;
    private DrivenProps drivenProps;


    @Inject
    public IndexManager(DrivenProps drivenProps) {
        this.indexMap = new EnumMap<>(TimeBasedIndex.IndexType.class);
        this.drivenProps = drivenProps;

        // Shards, replicas and name format are read from the properties keyed by "cascading".
        indexMap.put(TimeBasedIndex.IndexType.DRIVEN_GENERAL, new TimeBasedIndex(
                TimeBasedIndex.IndexType.DRIVEN_GENERAL, "cascading", "current_cascading", "4",
                getNumShards("cascading"), getNumReplicas("cascading"), getNameFormat("cascading")));

        indexMap.put(TimeBasedIndex.IndexType.DRIVEN_SLICE, new TimeBasedIndex(
                TimeBasedIndex.IndexType.DRIVEN_SLICE, "slice", "current_slice", "4",
                getNumShards("slice"), getNumReplicas("slice"), getNameFormat("slice")));

        // entity always uses the classic name format
        indexMap.put(TimeBasedIndex.IndexType.DRIVEN_ENTITY, new TimeBasedIndex(
                TimeBasedIndex.IndexType.DRIVEN_ENTITY, "entity", "current_entity", "4",
                getNumShards("entity"), getNumReplicas("entity"), TimeBasedIndex.IndexNameFormat.FAT));
    }

    public TimeBasedIndex getTimeBasedIndex(TimeBasedIndex.IndexType indexType) {
        return indexMap.get(indexType);
    }

    public TimeBasedIndex getTimeBasedIndex(ProcessType processType) {
        return getTimeBasedIndex(TimeBasedIndex.IndexType.indexType(processType));
    }

    public TimeBasedIndex getTimeBasedIndex(PutItem putItem) {
        // Routes to the slice index when the type is exactly "slice" or the scope type contains
        // "Slice" (case-sensitive). For example, a scope type "FlowSlice" goes to the slice index;
        // anything else goes to the general index, never to entity.
        if ("slice".equals(putItem.getType()) || putItem.getScopeType().contains("Slice")) {
            return getTimeBasedIndex(TimeBasedIndex.IndexType.DRIVEN_SLICE);
        } else {
            return getTimeBasedIndex(TimeBasedIndex.IndexType.DRIVEN_GENERAL);
        }
    }

    public Collection<TimeBasedIndex> getAllIndexes() {
        return Collections.unmodifiableCollection(indexMap.values());
    }

    /**
     * Because the entity index is always FAT, the result depends on the configured formats of the
     * general and slice indexes.
     */
    public boolean isClassicSetup() {
        for (TimeBasedIndex timeBasedIndex : indexMap.values()) {
           if (timeBasedIndex.getIndexNameFormat() != TimeBasedIndex.IndexNameFormat.FAT) {
               return false;
           }
        }

        return true;
    }

    public Collection<String> getIndexNamesForInterval(ProcessType processType, Interval interval) {
        // Delegates to the index for this process type, which expands the interval into its index
        // names.
        TimeBasedIndex index = getTimeBasedIndex(processType);
        return index.getIndexesForInterval(interval);
    }

    private int getNumShards(String indexName) {
        return drivenProps.getIndexShards(indexName);
    }

    private int getNumReplicas(String indexName) {
        return drivenProps.getIndexReplicas(indexName);
    }

    private TimeBasedIndex.IndexNameFormat getNameFormat(String indexName) {
        return drivenProps.getIndexNameFormat(indexName);
    }
}
