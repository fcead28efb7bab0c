/*
 * Entity index client: registers the global DRIVEN_ENTITY index type with an EntityMapper and,
 * when initial data is applied, seeds defaults through an EntityManager built on the inherited
 * client provider. It lists the bare name and versions 1 to 3 as prior names and reports no
 * data-transformation-complete message.
 */
package driven.common.es.index.entity;

import driven.common.es.client.ESClientProvider;
import driven.common.es.client.entity.EntityManager;
import driven.common.es.index.IndexClient;
import driven.common.es.index.TimeBasedIndex;

public class EntityIndexClient extends IndexClient {

    public static final String ALIAS = "current_entity";
    public static final String INDEX_VERSION = "4";

    public static final String INDEX = "entity_" + INDEX_VERSION;
    public static final String CONFIG_NAME = "entity";


    public EntityIndexClient(ESClientProvider esClientProvider) {
        super(TimeBasedIndex.IndexType.DRIVEN_ENTITY,esClientProvider, new EntityMapper());
    }
    
    @Override
    public void applyInitialData(final long timestamp) throws Exception {
        final EntityManager entityTypeManager = new EntityManager(this.esClientProvider);
        entityTypeManager.initDefaultsHard();
        
    }

    @Override
    public String[] getAllPriorIndexNames() {
        return new String[]
                {
                        "entity",
                        "entity_1",
                        "entity_2",
                        "entity_3",
                        
                };
    }

    @Override
    public boolean hasDataTransformationCompleteMessage() {
        return false;
    }


}
