package driven.common.es.index.slice;

import driven.common.es.mapping.DrivenMapper;

/** The slice index's types; like the cascading index, writes are routed by the document's id. */
public class SliceMapper extends DrivenMapper {

    public SliceMapper() {
        super(MAPPINGS_FILEPATH + "slice-es-mappings.yml");
    }

    @Override
    public String getIndexDesignation() {
        return SliceIndexClient.CONFIG_NAME;
    }

    @Override
    public Boolean getDefaultRoutingRequired() {
        return true;
    }
}
