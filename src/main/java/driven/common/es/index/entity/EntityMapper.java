package driven.common.es.index.entity;

import driven.common.es.mapping.DrivenMapper;

/**
 * The entity index's types (users, teams, keys, ...); entities are read and written by id alone,
 * without routing.
 */
public class EntityMapper extends DrivenMapper {

    public EntityMapper() {
        super(MAPPINGS_FILEPATH + "entity-es-mappings.yml");
    }

    @Override
    public String getIndexDesignation() {
        return EntityIndexClient.CONFIG_NAME;
    }

    @Override
    public Boolean getDefaultRoutingRequired() {
        return false;
    }
}
