/*
 * Slice index client: binds the DRIVEN_SLICE type, the one chosen for slice processors, to a
 * SliceMapper under version "4" and the "current_slice" alias.
 */
package driven.common.es.index.slice;

import driven.common.es.client.ESClientProvider;
import driven.common.es.index.IndexClient;
import driven.common.es.index.TimeBasedIndex;

/**
 * Manages DRIVEN's master slice index.
 * <p>
 * NOTE: so far, the slice index is actually one big monolithic index ;-)
 */
public class SliceIndexClient extends IndexClient {
    public static final String ALIAS = "current_slice";
    public static final String INDEX_VERSION = "4";
    public static final String INDEX = "slice_" + INDEX_VERSION;
    public static final String CONFIG_NAME = "slice";
    
    public SliceIndexClient(ESClientProvider esClientProvider) {
        super(TimeBasedIndex.IndexType.DRIVEN_SLICE,
                esClientProvider,
                new SliceMapper());
    }

    @Override
    public String[] getAllPriorIndexNames() {
        return new String[]{"cascading_1", "cascading_2", "slice_3"};
    }

    @Override
    public boolean hasDataTransformationCompleteMessage() {
        return false;
    }


}
