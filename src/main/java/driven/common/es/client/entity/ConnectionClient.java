/*
 * Loads Connection documents from the entity index, optionally one page at a time, by matching a
 * given id against teamParams.teamId.
 */
package driven.common.es.client.entity;

import driven.common.es.client.ESClientProvider;
import driven.common.es.index.TimeBasedIndex;
import driven.management.entity.Connection;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class ConnectionClient extends EntityClient<Connection> {

    public ConnectionClient(final ESClientProvider pEsClientProvider) {
        super(pEsClientProvider, TimeBasedIndex.IndexType.DRIVEN_ENTITY, Connection.class.getSimpleName());
    }

    @Override
    public Connection emptyObject() {
        return Connection.EMPTY;
    }

    public List<Connection> getConnections(final String pAppId)
            throws IOException{
        // Without paging arguments the size is Integer.MAX_VALUE from offset 0, which asks for
        // every match in one request.
        return getConnections(pAppId, Integer.MAX_VALUE, 0);
    }

    public List<Connection> getConnections(final String pAppId, final int pPageSize, final int pNumOfRecordsToSkip)
            throws IOException{
        SearchRequestBuilder builder = getClient().prepareSearch(getAlias())
                .setTypes(getType())
                .setSize(pPageSize)
                .setFrom(pNumOfRecordsToSkip)
                .setQuery(QueryBuilders.boolQuery().must(QueryBuilders.matchQuery ("teamParams.teamId", pAppId)));
        return super.load(builder);
    }
}
