/*
 * Generic Elasticsearch data access for one entity type. Each subclass binds T, and the
 * constructor derives T's class at runtime to build a Jackson reader and writer for it. Entities
 * are stored as JSON documents under a fixed mapping type. Single gets, list(), exists and count
 * go through the alias of the configured time-based index, while inserts, updates, deletes and
 * migration target its current index name. Each call asks the provider for a client and blocks on
 * actionGet, so every method is synchronous.
 */
package driven.common.es.client.entity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;

import driven.DrivenException;
import driven.common.es.client.ESClientProvider;
import driven.common.es.index.TimeBasedIndex;
import static driven.common.util.logging.DrivenLogger.LOG;
import driven.management.entity.Entity;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.elasticsearch.action.WriteConsistencyLevel;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.count.CountResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.deletebyquery.DeleteByQueryResponse;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.get.MultiGetItemResponse;
import org.elasticsearch.action.get.MultiGetResponse;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;

public abstract class EntityClient<T extends Entity> {

	/**
	 * Selects which time-based index the index manager resolves in getIndex and getAlias.
	 */
	final TimeBasedIndex.IndexType indexType;
	/**
	 * Elasticsearch mapping type that every request in this class is restricted to.
	 */
	final String type;

	final ESClientProvider esClientProvider;
	final ObjectReader reader;
	final ObjectWriter writer;

	/**
	 * Runtime class of T, resolved in the constructor; it drives Jackson binding and names the
	 * entity in log messages.
	 */
	final Class<T> typeOfT;

	@SuppressWarnings("unchecked")
	public EntityClient(ESClientProvider clientProvider, TimeBasedIndex.IndexType indexType, String type) {
		this.esClientProvider = clientProvider;
		this.indexType = indexType;
		this.type = type;

		// Reads T from the generic superclass, so this works only when the concrete class directly
		// extends EntityClient with a concrete type argument, as ExternalUserClient does with
		// User; a raw subclass, or one extending such a concrete subclass, makes the cast to
		// ParameterizedType throw ClassCastException.
		typeOfT = (Class<T>)
				((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];

		ObjectMapper mapper = new ObjectMapper();
		reader = mapper.reader(typeOfT);
		writer = mapper.writerWithType(typeOfT);
	}

	/**
	 * Looks up one document by its Elasticsearch id through the alias; a null id skips the
	 * request, and both a null id and a missing document give emptyObject().
	 */
	public T get(String id) throws IOException
	{
		if(id == null)
			return emptyObject();

		GetResponse response = getClient().prepareGet(getAlias(), getType(), id)
				.execute().actionGet();

		if(response.isExists())
		{
			return reader.readValue(response.getSourceAsString());
		}

		return emptyObject();
	}

	public List<T> get(Collection<String> ids) throws IOException
	{
		List<T> list = new ArrayList<>();
		if(ids == null || ids.size() == 0)
			return list;

		{
			// Strips null ids from the caller's collection in place; removeAll with a one-element
			// set holding null removes every null entry. If only nulls were passed, the next check
			// returns an empty list without a request.
			Set<String> nullIdSet = new HashSet<>();
			nullIdSet.add(null);
			ids.removeAll(nullIdSet);
		}
		if(ids.isEmpty())
			return list;

		MultiGetResponse response = getClient().prepareMultiGet().add(getAlias(), getType(), ids)
				.execute().actionGet();

		// Failed items and ids with no document are skipped silently, so the result can be shorter
		// than ids and follows the response order.
		for (MultiGetItemResponse mgr : response)
		{
			if(!mgr.isFailed())
			{
				if(mgr.getResponse().isExists())
				{
					list.add(reader.readValue(mgr.getResponse().getSourceAsString()));
				}
			}
		}

		// Compares against the null-free id count; for example three ids where one document was
		// deleted give two entities and one warning.
		if(list.size() != ids.size())
		{
			LOG.warn("expected {} results from {} entity query, found {}. this implies there is a pointer (ID) to an entity that was not nulled out when the entity was deleted.",
					ids.size(), this.typeOfT.getSimpleName(), list.size());
		}

		return list;
	}

	/**
	 * Creates the entity and returns it as read back from its JSON form.
	 */
	public T create(T identity) throws IOException {
		// Serializes first so the same JSON is both indexed and parsed back; the returned object
		// is a fresh instance built from that JSON, not identity itself.
		String json = writer.writeValueAsString(identity);

		// Indexes with refresh so the entity is searchable at once. isCreated is false when a
		// document with this id already existed and was replaced, which makes create throw.
		if(!insertRaw(identity.getId(), json, true))
		{
			throw new DrivenException("failed to create entity: "+identity.getId());
		}

		return reader.readValue(json);
	}

	public boolean insertRaw(String id, String json) {
		return insertRaw(id, json, false);
	}

	/**
	 * Writes to the current index, not the alias, and requires all shard copies per
	 * WriteConsistencyLevel.ALL; returns true only when the document is newly created.
	 */
	public boolean insertRaw(String id, String json, boolean refresh) {
		IndexResponse response = getClient().prepareIndex(getIndex(), getType(), id)
								.setRefresh(refresh)
								.setConsistencyLevel(WriteConsistencyLevel.ALL)
								.setSource(json)
								.execute().actionGet();

		return response.isCreated();
	}

	public T update(T identity) throws IOException {
		return update(identity, false);
	}

	/**
	 * Sends the JSON as a partial document, so its fields are merged into the stored one; the
	 * returned value is parsed from the sent JSON, not read back from the index.
	 */
	public T update(T identity, boolean refresh) throws IOException {
		String json = writer.writeValueAsString(identity);
		UpdateResponse response  = getClient().prepareUpdate(getIndex(), getType(), identity.getId())
																	.setConsistencyLevel(WriteConsistencyLevel.ALL)
																	.setDoc(json.getBytes())
																	.setRefresh(refresh)
																	.execute()
																	.actionGet();
		return reader.readValue(json);
	}

	public void delete(String id) {
		DeleteResponse response = getClient().prepareDelete(getIndex(), getType(), id)
				.setConsistencyLevel(WriteConsistencyLevel.ALL)
				.setRefresh(true)
				.execute()
				.actionGet();

	}

	/**
	 * Match-all delete-by-query limited to this mapping type, so other types sharing the index
	 * remain.
	 */
	public void deleteAll() {
		DeleteByQueryResponse response = getClient().prepareDeleteByQuery(getIndex())
				.setConsistencyLevel(WriteConsistencyLevel.ALL)
				.setTypes(getType())
				.setQuery(QueryBuilders.matchAllQuery())
				.execute()
				.actionGet();
	}

	public void deleteBulk(String... ids) {
		deleteBulk(false, ids);
	}

	/**
	 * The listener applies the refresh flag to every bulk before it is sent and only logs results,
	 * so bulk failures never reach the caller.
	 */
	public void deleteBulk(final boolean refresh, String... ids) {
		BulkProcessor bulkProcessor = BulkProcessor.builder(getClient(), new BulkProcessor.Listener() {
			@Override
			public void beforeBulk(long executionId, BulkRequest request) {
				request.refresh(refresh);

		        LOG.info("Going to execute new bulk composed of {} actions", request.numberOfActions());
			}

			@Override
			public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
	        	LOG.info("Executed bulk composed of {} actions", request.numberOfActions());
			}

			@Override
			public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
				LOG.warn("Error executing bulk", failure);
			}
		}).build();

		// Duplicate ids collapse into a single delete request each.
		Set<String> deDupIds = new HashSet<>(Arrays.asList(ids));
		for(String id : deDupIds)
		{
			bulkProcessor.add(getClient().prepareDelete(getIndex(), getType(), id)
										.setConsistencyLevel(WriteConsistencyLevel.ALL)
										.request());
		}

		// Closing sends any requests still buffered; without it, deletes below the processor's
		// flush thresholds could stay unsent.
		bulkProcessor.close();
	}

	/**
	 * Fetches everything in one request by counting first and using that count as the page size;
	 * documents added between the count and the search can be left out.
	 */
	public List<T> list() throws IOException {
		List<T> list = new ArrayList<T>(0);

		long size = count();
		SearchRequestBuilder builder = getClient().prepareSearch(getAlias())
													.setTypes(getType())
													.setQuery(QueryBuilders.matchAllQuery())
													.setSize((int)size)
													.setFrom(0);

		SearchResponse search = builder.execute().actionGet();
		for (SearchHit searchHitFields : search.getHits()) {
		    String source = searchHitFields.getSourceAsString();
			// Documents rejected with InvalidFormatException are logged and skipped; other read
			// errors propagate as IOException.
			try
			{
			    T item = reader.readValue(source);
			    list.add(item);
			}
			catch(InvalidFormatException e)
			{
				LOG.error("{}", e);
			}

		}

		return list;
	}

	protected List<T> list(SearchRequestBuilder builder) throws IOException {
		return list(builder,null);
	}

	/**
	 * The caller's builder is mutated: size when given, and from at each follow-up page.
	 */
	protected List<T> list(SearchRequestBuilder builder, Integer size) throws IOException {
		List<T> list = new ArrayList<T>(0);
		if(size != null)
			builder.setSize(size);

		SearchResponse search = builder.execute().actionGet();

		// No hits gives an empty list without entering the paging loop.
		long total = search.getHits().getTotalHits();
		if(total <= 0)
			return list;

		int count = 0;
		// Pages with from=count until every hit is seen; for example, total 25 with page size 10
		// takes requests at from 0, 10 and 20. An empty page before the total is reached ends
		// the loop early.
		while(count < total)
		{
			if(search.getHits().getHits().length == 0)
				break;
			for (SearchHit searchHitFields : search.getHits()) {
				count++;
			    String source = searchHitFields.getSourceAsString();
				try
				{
				    T item = reader.readValue(source);
				    list.add(item);
				}
				catch(InvalidFormatException e)
				{
					LOG.error("{}", e);
				}

			}
			if(count < total)
			{
				search = builder.setFrom(count).execute().actionGet();
			}
		}

		return list;
	}

	/**
	 * Returns only the first page the builder yields; unlike list, any parse failure aborts the
	 * whole call.
	 */
	protected List<T> load(SearchRequestBuilder builder) throws IOException {
		List<T> list = new ArrayList<T>(0);

		SearchResponse search = builder.execute().actionGet();
		for (SearchHit searchHitFields : search.getHits()) {
		    String source = searchHitFields.getSourceAsString();
		    T item = reader.readValue(source);
		    list.add(item);
		}

		return list;
	}

	/**
	 * Copies all indexed data of type T to @param otherIndex.
	 *
	 * @param otherIndex is an entity index that is to receive the data.
	 * @return number of entities copied
	 * @throws IOException if an entity cannot be read or written
	 */
	public int migrateAllTo(EntityClient<T> otherIndex) throws IOException {

		SearchRequestBuilder builder = getClient().prepareSearch(getIndex())
				.setTypes(getType())
				.setQuery(QueryBuilders.matchAllQuery())
				.setFrom(0);

		SearchResponse search = builder.execute().actionGet();
		long total = search.getHits().getTotalHits();
		int count = 0;
		while(count < total)
		{
			if(search.getHits().getHits().length == 0)
				break;
			for (Iterator<SearchHit> itr = search.getHits().iterator(); itr.hasNext();) {
				count++;

				String source = itr.next().getSourceAsString();
				T item = reader.readValue(source);
				// Each copy goes through create on the target, so an id already present there
				// throws DrivenException and stops the migration with earlier copies left in
				// place.
				otherIndex.create(item);
			}

			if(count < total)
			{
				search = builder.setFrom(count).execute().actionGet();
			}
		}

		return count;
	}

	/**
	 * Matches a stored "id" field with a term query, not the document's own Elasticsearch id.
	 */
	public boolean exists(String id) {
		return exists("id", id);
	}

	public boolean nameExists(String name) {
		return exists("name", name);
	}

	public boolean exists(String field, String id) {
		CountResponse count = getClient().prepareCount(getAlias())
				.setTypes(getType())
				.setQuery(QueryBuilders.termQuery(field, id))
				.execute()
				.actionGet();

		return (count.getCount()>0);
	}

	public long count()
	{
		return count(QueryBuilders.matchAllQuery());
	}

	/**
	 * Counts documents whose field holds any of the given values.
	 */
	public long count(String term, Collection<String> values) throws IOException {
		return count(QueryBuilders.termsQuery(term, values));
	}

	public long count(QueryBuilder query)
	{
		CountResponse response = getClient().prepareCount(getAlias())
			.setTypes(getType())
			.setQuery(query)
			.execute()
			.actionGet();

		return response.getCount();
	}

	public void flushIndex(boolean refresh) {
		getClient().admin().indices()
				.prepareFlush(getIndex())
				.execute().actionGet();
	}

	/**
	 * Prepared with no index names, so the refresh applies to all indices in the cluster, not just
	 * this client's.
	 */
	public void refreshIndex() {
		getClient().admin().indices().prepareRefresh()
				.execute().actionGet();
	}

	/**
	 * Sentinel that get and subclass lookups return when no entity is found.
	 */
	public abstract T emptyObject();

	public String getIndex(long timestamp)
	{
		return esClientProvider.getIndexManager().getTimeBasedIndex(indexType).getIndexName(timestamp);
	}

	public String getIndex()
	{
		return esClientProvider.getIndexManager().getTimeBasedIndex(indexType).getIndexName();
	}

	public String getAlias()
	{
		return esClientProvider.getIndexManager().getTimeBasedIndex(indexType).getAlias();
	}

	public String getType()
	{
		return type;
	}

	/**
	 * Asks the provider on every call rather than caching a client.
	 */
	public Client getClient() {
		return esClientProvider.get();
	}


}
