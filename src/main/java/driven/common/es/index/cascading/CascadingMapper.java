package driven.common.es.index.cascading;

import driven.common.es.mapping.DrivenMapper;

/**
 * The types of the cascading index (apps, flows, steps, ... and their bindings). Every write
 * there is routed by the document's id, so routing is required.
 */
public class CascadingMapper extends DrivenMapper {

    public CascadingMapper() {
        super(MAPPINGS_FILEPATH + "cascading-es-mappings.yml");
    }

    @Override
    public String getIndexDesignation() {
        return CascadingIndexClient.CONFIG_NAME;
    }

    @Override
    public Boolean getDefaultRoutingRequired() {
        return true;
    }
}
