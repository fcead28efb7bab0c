/*
 * Cascading index client: binds the general index type, the one chosen for non-slice processors,
 * to a CascadingMapper, with "current_cascading" as alias and "4" as version, and reports no
 * data-transformation-complete message.
 */
package driven.common.es.index.cascading;

import driven.common.es.client.ESClientProvider;
import driven.common.es.index.IndexClient;
import driven.common.es.index.TimeBasedIndex;

public class CascadingIndexClient extends IndexClient {
    public static final String ALIAS = "current_cascading";
    public static final String INDEX_VERSION = "4";

    public static final String INDEX = "cascading_" + INDEX_VERSION;
    public static final String CONFIG_NAME = "cascading";
    public static final String BINDING_NAME = "Binding";

    public CascadingIndexClient(final ESClientProvider clientProvider) {
        super(TimeBasedIndex.IndexType.DRIVEN_GENERAL, clientProvider, new CascadingMapper());
    }

    /**
     * The bare name and versions 1 to 3 are listed here; the current INDEX value, cascading_4, is
     * not among them.
     */
    @Override
    public String[] getAllPriorIndexNames() {
        return new String[]
                {
                        "cascading",
                        "cascading_1",
                        "cascading_2",
                        "cascading_3"
                };
    }

    @Override
    public boolean hasDataTransformationCompleteMessage() {
        return false;
    }
    
    
    
}
