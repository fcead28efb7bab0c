/*
 * Reindexes Binding documents from a source index into a target through an ESBulkBindingClient,
 * turning each search hit's JSON source back into a Binding with Jackson. Only the Binding type is
 * included. On completion it marks binding reindexing as current and flags that a restart is
 * needed.
 */
package driven.server.es.reindex;

import com.fasterxml.jackson.databind.ObjectMapper;

import driven.common.es.index.IndexClient;
import driven.common.es.status.IndexStatusManager;
import driven.common.reindex.ReindexStatus;
import driven.management.entity.Binding;
import driven.server.es.ESStatusService;

import java.util.Date;

import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.RangeFilterBuilder;
import org.elasticsearch.search.SearchHit;

public class BindingReindexJob extends ESReindexJob<Binding> {
    private final ObjectMapper objectMapper = new ObjectMapper();

    public BindingReindexJob(String fromIndex, IndexClient toIndexClient, Date startDate, Integer hitsPerage, Long keepMinutes, ReindexManager reindexManager, IndexStatusManager indexStatusManager, Boolean doFlush, Boolean forceReindex, ESStatusService esStatusService) {
        super(fromIndex, toIndexClient, startDate, hitsPerage, keepMinutes, reindexManager, indexStatusManager, doFlush, new ESBulkBindingClient(toIndexClient), forceReindex, esStatusService);
    }

    @Override
    protected Binding convert(SearchHit searchHit) throws Exception {
        String _source = searchHit.sourceAsString();
        return objectMapper.readValue(_source, Binding.class);
    }

    @Override
    protected String[] getIncludedTypes() {
        return new String[]{Binding.class.getSimpleName()};
    }

    @Override
    protected void recordReindexDone() throws Exception {
        super.recordReindexDone();
        // Runs after the superclass's own completion recording, then sets the binding status and
        // the restart flag.
        indexStatusManager.setBindingReindexStatus(ReindexStatus.RUNNING_CURRENT);
        reindexManager.setRestartNeeded(true);
    }

    @Override
    protected RangeFilterBuilder getRangeOmission() {
        // Builds a filter on created below startDate in epoch milliseconds: with startDate at 1000
        // ms, created 999 matches and 1000 does not. Without a startDate, null is returned.
        if (startDate != null) {
            return FilterBuilders.rangeFilter("created").lt(startDate.getTime());
        }
        return null;
    }
}
