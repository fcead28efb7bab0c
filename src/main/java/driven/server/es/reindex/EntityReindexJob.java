/*
 * Reindex job that rebuilds each hit as an Entity: the hit's _type selects a data class, and
 * Jackson reads the _source JSON into that class. The result is written through an
 * ESEntityBulkClient built on the target index client.
 */
package driven.server.es.reindex;

import com.fasterxml.jackson.databind.ObjectMapper;

import driven.common.es.client.ESBulkClient;
import driven.common.es.client.entity.ESEntityBulkClient;
import driven.common.es.index.IndexClient;
import driven.common.es.status.IndexStatusManager;
import driven.common.util.logging.DrivenLogger;
import driven.management.entity.Entity;
import driven.server.es.ESStatusService;

import java.util.Date;

import org.elasticsearch.search.SearchHit;

public class EntityReindexJob extends ESReindexJob<Entity> {

	
	private final ObjectMapper objectMapper = new ObjectMapper();
    
	public EntityReindexJob(String fromIndex, IndexClient toIndexClient, Date startDate, Integer hitsPerpage,
			Long keepMinutes, ReindexManager reindexManager,
			IndexStatusManager indexStatusManager, Boolean doFlush, Boolean forceReindex,
			ESStatusService esStatusService) {

		super(fromIndex, toIndexClient, startDate, hitsPerpage, keepMinutes, reindexManager, indexStatusManager, 
				doFlush, (ESBulkClient) new ESEntityBulkClient(toIndexClient), forceReindex, esStatusService);
	}

	@Override
	protected Entity convert(SearchHit searchHit) throws Exception {
		String _source = searchHit.sourceAsString();
		String _type = searchHit.getType();
		
		Entity entity = toJavaObject(_type, _source);
		
		return entity;
	}
	
	/**
	 * When Entity.Type.getDataClass returns the class of Entity.EMPTY, no class is mapped for the
	 * type. The hit is then logged and null is returned, which the base job logs again and skips.
	 * A JSON read failure throws, and the base job skips that hit.
	 */
	protected Entity toJavaObject(String type, String json) throws Exception {

		@SuppressWarnings({ "unchecked", "rawtypes" })
		Class dataClass = Entity.Type.getDataClass(type);

		if (dataClass != Entity.EMPTY.getClass()) {
			return (Entity) objectMapper.readValue(json, dataClass);
		} else {
			DrivenLogger.LOG.error("no migration defined for {}. \n skipping {}", type, json);
			return null;
		}
	}
}
