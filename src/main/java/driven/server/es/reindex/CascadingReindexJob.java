/*
 * Reindexes process and tap documents as PutItems, rebuilding each from a search hit and passing
 * it to a bulk client, by default an ESCascadingBulkClient over the target index. Conversion
 * assigns a running version, resolves the process type, drops undefined types and items pending
 * before startDate, and stamps each source with the previously active index name. Binding, plugin
 * error and slice types are excluded. Completion marks this index current and binding reindexing
 * as needed.
 */
package driven.server.es.reindex;

import com.google.common.collect.Lists;

import driven.common.es.client.ESBulkClient;
import driven.common.es.client.core.ESCascadingBulkClient;
import driven.common.es.index.IndexClient;
import driven.common.es.status.IndexStatusManager;
import driven.common.reindex.ReindexStatus;
import driven.common.reindex.ReindexUtil;
import driven.common.util.logging.DrivenLogger;
import driven.management.entity.Binding;
import driven.management.meta.ProcessType;
import driven.management.rest.PutItem;
import driven.management.schema.AppSchema;
import driven.management.schema.ProcessSchema;
import driven.server.es.ESStatusService;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.search.SearchHit;

public class CascadingReindexJob extends ESReindexJob<PutItem> {
    /**
     * Shared by every convert call on this job and starts at 1.
     */
    private AtomicLong versionCounter = new AtomicLong(1L);

    public CascadingReindexJob(String fromIndex, IndexClient toIndexClient,
                               Date startDate, Integer hitsPerPage, Long keepMinutes,
                               ReindexManager reindexManager, IndexStatusManager indexStatusManager,
                               Boolean doFlush, Boolean forceReindex, ESStatusService esStatusService) {
        this(fromIndex, toIndexClient, startDate, hitsPerPage, keepMinutes, reindexManager, indexStatusManager, doFlush, new ESCascadingBulkClient(toIndexClient), forceReindex, esStatusService);
    }

    public CascadingReindexJob(String fromIndex, IndexClient toIndexClient, Date startDate, Integer hitsPerPage, Long keepMinutes, ReindexManager reindexManager, IndexStatusManager indexStatusManager, Boolean doFlush, ESBulkClient esBulkClient, Boolean forceReindex, ESStatusService esStatusService) {
        super(fromIndex, toIndexClient, startDate, hitsPerPage, keepMinutes, reindexManager, indexStatusManager, doFlush, esBulkClient, forceReindex, esStatusService);
    }


    @Override
    protected PutItem convert(SearchHit searchHit) throws Exception {
        // The version is taken before any skip check, so a hit that returns null still uses up a
        // number: the first two hits get 1 and 2 even if the first is dropped.
        long _version = versionCounter.getAndIncrement();
        String _source = searchHit.sourceAsString();
        // Reading id and type through field relies on getReindexFields adding both.
        String key = searchHit.field("id").getValue();

        String _type = null;

        // Tap PutItems are always typed as "tap" instead of reading their type field
        if (searchHit.getType().equals("Tap") || searchHit.getType().equals("tap")) {
            _type = "tap";
        } else {
            _type = ProcessType.fromString(searchHit.field("type").getValue().toString()).name();
        }

        // Undefined types are logged with their source and skipped by returning null.
        if (ProcessType.undefined.name().equals(_type)) {
            DrivenLogger.LOG.error("undefined: {}", _source);
            return null;
        }

        Map<String, Object> contents = searchHit.sourceAsMap();

        //Reindex Omission of Old PutItems
        if (startDate != null && contents.containsKey(ProcessSchema.Process.pendingTime)) {
            Number pendingTimeNumber = (Number) contents.get(ProcessSchema.Process.pendingTime);
            // A zero pendingTime is kept; otherwise, with startDate at 1000 ms, a pendingTime of
            // 500 drops the item and 1500 keeps it.
            if (pendingTimeNumber.longValue() != 0L && pendingTimeNumber.longValue() < startDate.getTime()) {
                return null;
            }
        }

        // contents is changed in place and then serialized again, so the PutItem source is the
        // hit's map plus this field, not the raw hit string.
        contents.put(AppSchema.App.drivenOriginalSource, ReindexUtil.getPreviousActiveIndexName(indexClient));
        _source = XContentFactory.jsonBuilder().map(contents).string();
        return PutItem.create(null, null, _version, _type, key, null, _type, null, _source);
    }

    @Override
    protected String[] getReindexFields() {
        List<String> fieldList = Lists.newArrayList(super.getReindexFields());
        fieldList.add("type");
        fieldList.add("id");
        return fieldList.toArray(new String[fieldList.size()]);
    }

    @Override
    protected String[] getExcludedTypes() {
        List<String> skipList = Lists.newArrayList(super.getExcludedTypes());
        // Bindings are reindexed by BindingReindexJob, so this job leaves them out.
        skipList.add(Binding.class.getSimpleName());
        skipList.add("DrivenPluginErrorMessage");
        skipList.add(ProcessType.slice.toString());
        return skipList.toArray(new String[skipList.size()]);
    }

    @Override
    protected void recordReindexDone() throws Exception {
        DrivenLogger.LOG.info("{} done reindexing PutItems into '{}'", getClass().getSimpleName(), indexClient.indexName());
        indexStatusManager.setReindexStatus(indexClient, ReindexStatus.RUNNING_CURRENT);
        // Sets binding reindexing to REINDEX_NEEDED; BindingReindexJob sets it to RUNNING_CURRENT
        // when it finishes.
        indexStatusManager.setBindingReindexStatus(ReindexStatus.REINDEX_NEEDED);
    }

    @Override
    protected FilterBuilder getRangeOmission() {
        if (startDate != null) {
            // Matches hits whose statusTime, or whose existing pendingTime, lies strictly between
            // 0 and startDate: with startDate at 1000 ms, statusTime 500 matches and statusTime 0
            // does not.
            return FilterBuilders.orFilter(
                    FilterBuilders.rangeFilter("statusTime").gt(0L).lt(startDate.getTime()),
                    FilterBuilders.andFilter(
                            FilterBuilders.existsFilter(ProcessSchema.Process.pendingTime),
                            FilterBuilders.rangeFilter(ProcessSchema.Process.pendingTime).gt(0L).lt(startDate.getTime())
                    )
            );
        }

        return null;
    }
}
