/*
 * Reindexes slice records by reusing the cascading reindex job with a slice-specific bulk client
 * and narrowing the document types it copies to slice alone.
 */
package driven.server.es.reindex;

import driven.common.es.client.slice.ESSliceBulkClient;
import driven.common.es.index.IndexClient;
import driven.common.es.status.IndexStatusManager;
import driven.management.meta.ProcessType;
import driven.server.es.ESStatusService;

import java.util.ArrayList;
import java.util.Date;

public class SliceReindexJob extends CascadingReindexJob {

    public SliceReindexJob(final String SOURCE, final IndexClient indexClient, final Date startDate, final Integer HITS_PER_PAGE,
            final Long KEEP_ALIVE_MINUTES, final ReindexManager reindexManager, final IndexStatusManager indexStatusManager,
            final Boolean DO_FLUSH, Boolean forceReindex, final ESStatusService esStatusService) {
        super(SOURCE, indexClient, startDate, HITS_PER_PAGE, KEEP_ALIVE_MINUTES, reindexManager, indexStatusManager, DO_FLUSH, new ESSliceBulkClient(
                indexClient), forceReindex, esStatusService);
    }

    @Override
    protected String[] getIncludedTypes() {
        return new String[]{ProcessType.slice.name()};
    }

    /**
     * Takes the parent's exclusion list and drops slice, so slice is never both included and
     * excluded. If the parent excludes slice plus two other types, this returns just those two, in
     * the same order.
     */
    @Override
    protected String[] getExcludedTypes() {
        final ArrayList<String> retVal = new ArrayList<>();
        for (final String item : super.getExcludedTypes()) {
            if(!item.equals(ProcessType.slice.name())) {
                retVal.add(item);
            }
        }
        return retVal.toArray(new String[retVal.size()]);
    }
}
