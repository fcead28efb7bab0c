/*
 * Copies documents from one Elasticsearch index into the index behind an IndexClient, one scroll
 * page per call to run(). init() must be called first: it opens a scan-and-scroll search over the
 * source index and records the start with the ReindexManager. Each later run() pulls the next
 * page, turns every hit into a T through the subclass's convert(), writes the batch through the
 * bulk client and reports progress. Once the scroll is exhausted, run() flushes the target alias,
 * records completion and ignores further calls. Subclasses narrow the search by overriding the
 * type lists and the range filters.
 */
package driven.server.es.reindex;

import driven.common.es.ScrollableSearchResults;
import driven.common.es.client.ESBulkClient;
import driven.common.es.client.core.ESCascadingBulkClient;
import driven.common.es.index.IndexClient;
import driven.common.es.status.IndexStatusManager;
import driven.common.reindex.ReindexStatus;
import driven.common.util.ThrowableUtil;
import driven.common.util.logging.DrivenLogger;
import driven.server.es.ESStatusService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.admin.cluster.health.ClusterHealthStatus;
import org.elasticsearch.action.admin.indices.flush.FlushRequest;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeFilterBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;

public abstract class ESReindexJob<T> implements Runnable {

	protected final String fromIndex;
	protected final String toIndex;
	protected final Date startDate;
	protected final Integer scrollSize;
	protected final Long keepMinutes;
	protected final Boolean doFlush;
	protected final Client client;
	protected final ESBulkClient<T> esBulkClient;
	protected final ReindexManager reindexManager;
	protected final IndexStatusManager indexStatusManager;
	protected final ESStatusService esStatusService;
	protected final IndexClient indexClient;
	protected final Boolean forceReindex;

	/**
	 * Optional filters on the search: a document must match rangeInclusion and must not match
	 * rangeOmission, and null leaves the search unrestricted by range. Subclasses set them before
	 * init() builds the search.
	 */
	protected RangeFilterBuilder rangeInclusion = null;
	protected RangeFilterBuilder rangeOmission = null;

	/**
	 * Scroll cursor created by init(); run() and reindexRecordSet() read pages from it, so they
	 * depend on init() having set it.
	 */
	protected ScrollableSearchResults reindexSearchResults;
	/**
	 * Set once the scroll is exhausted or the job is interrupted; together with halted, it turns
	 * run() into a no-op.
	 */
	private Boolean doneReindex = Boolean.FALSE;
	protected Boolean halted = Boolean.FALSE;
	/**
	 * When true, a hit that convert() maps to null is logged as an error. Subclasses that use null
	 * to mean "nothing to change" turn it off.
	 */
	protected Boolean logConvertNullAsError = true;

	/**
	 * Fields requested for each hit, unless getReindexFields() is overridden.
	 */
	public final String[] REINDEX_FIELDS = { "_id", "_source", "_version", "_type" };
	/**
	 * Types excluded from the search by default through getExcludedTypes().
	 */
	public final String[] SKIP_TYPES =  new String[] { "DrivenIndexCreationData", "DrivenReindexMessage" };
	
	protected ESReindexJob(String fromIndex, IndexClient toIndexClient, Date startDate, Integer scrollSize,
							Long keepMinutes, ReindexManager reindexManager,
							IndexStatusManager indexStatusManager, Boolean doFlush, ESBulkClient<T> esBulkClient, Boolean forceReindex,
							ESStatusService esStatusService) {
		this.fromIndex = fromIndex;
		this.toIndex = toIndexClient.indexName();
		this.startDate = startDate;
		this.scrollSize = scrollSize;
		this.keepMinutes = keepMinutes;
		this.client = toIndexClient.getClient();
		this.reindexManager = reindexManager;
		this.indexStatusManager = indexStatusManager;
		this.doFlush = doFlush;
		this.esBulkClient = esBulkClient;
		this.indexClient = toIndexClient;
		this.forceReindex = forceReindex;
		this.esStatusService = esStatusService;
	}

	/**
	 * Builds a bool filter with a must-not clause for each excluded type, a should clause for each
	 * included type and the optional range filters, then runs it as a scan search with scrollSize
	 * hits per page. keepMinutes keeps the scroll context alive between pages. The total hit count
	 * of the first response is logged and carried into ScrollableSearchResults.
	 */
	protected ScrollableSearchResults getRecordsToUpdate() {
		BoolFilterBuilder boolFilterBuilder = FilterBuilders.boolFilter();
		
		for (String skipType : getExcludedTypes()) {
			boolFilterBuilder.mustNot(FilterBuilders.termFilter("_type", skipType));
		}

		for (String includeType : getIncludedTypes()) {
			boolFilterBuilder.should(FilterBuilders.termFilter("_type", includeType));
		}
		
		if (getRangeInclusion() != null ) {
			boolFilterBuilder.must(getRangeInclusion());
		}
		
		if (getRangeOmission() != null) {
			boolFilterBuilder.mustNot(getRangeOmission());
		}

		SearchRequestBuilder searchRequestBuilder = client.prepareSearch(fromIndex)
				.setIndices(fromIndex).setSize(scrollSize).setSearchType(SearchType.SCAN).addFields(getReindexFields())
				.setScroll(TimeValue.timeValueMinutes(keepMinutes))
				.setQuery(QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), boolFilterBuilder));

		SearchResponse searchResponse = searchRequestBuilder.execute().actionGet();
		DrivenLogger.LOG.info("found {} records to reindex from '{}' to '{}'", searchResponse.getHits().getTotalHits(), fromIndex, toIndex);
		return new ScrollableSearchResults(searchResponse, client, keepMinutes);
	}
	
	/**
	 * Opens the scroll before recording the start because recordReindexStarted needs the total
	 * result count. Data-transformation jobs record their start under getJobName() instead.
	 */
	protected void init() throws Exception {
		reindexSearchResults = getRecordsToUpdate();
		if (!isDataTransformationOnly()) {
			reindexManager.recordReindexStarted(indexClient, reindexSearchResults.getTotalResults());
		} else {
			reindexManager.recordDataTransformationStarted(getJobName(), indexClient);
		}

		DrivenLogger.LOG.info("getting upgrade records");

		// A cascading bulk client is switched to forced consistency for the whole job.
		if (esBulkClient instanceof ESCascadingBulkClient) {
			((ESCascadingBulkClient) esBulkClient).setForceConsistency(true);		
		}		
	}

	/**
	 * Keeps only non-null conversions, so the list can be shorter than the page: a hit whose
	 * conversion returns null or throws is skipped and logged, and the exception is not rethrown.
	 * For example, a page of 100 hits with 3 failing conversions yields 97 objects.
	 */
	protected List<T> getNextReindexBatch(SearchHits searchHits) {
		List<T> retVal = new ArrayList<T>(searchHits.getHits().length);
		for (SearchHit searchHit : searchHits.getHits()) {
			try {
				T reindexObject = convert(searchHit);
				if (reindexObject != null) {
						retVal.add(reindexObject);
				} else if (logConvertNullAsError) {
					DrivenLogger.LOG.error("failed to convert object. skipping document _type: {} \n\t _source: {}", searchHit.getType(),
							searchHit.sourceAsString());
				}
			} catch (Exception e) {
				DrivenLogger.LOG.error("exception parsing object. skipping document _type: {} \n\t _source: {}", searchHit.getType(),
						searchHit.sourceAsString());
			}
		}
		return retVal;
	}
	
	/**
	 * A full reindex marks every data transformation step named by the index client as
	 * REINDEX_NEEDED, so those steps run again over the new data. A data-transformation job only
	 * records its own completion.
	 */
	protected void recordReindexDone() throws Exception {
		if (isDataTransformationOnly()) {
			reindexManager.recordDataTransformationDone(getJobName(), indexClient);
		} else {
			reindexManager.recordReindexDone(getJobName(), indexClient);
			if (indexClient.hasDataTransformationStep()) {
				for (String curJob : indexClient.getDataTransformationStepNames()) {
					indexStatusManager.setDataTransformationStatus(curJob, ReindexStatus.REINDEX_NEEDED);
				}
			}
		}
	}
	
	/**
	 * Does one step per call and is meant to be invoked repeatedly: either one batch is written,
	 * or, when no pages remain, the alias is flushed and completion is recorded.
	 */
	@Override
	public void run() {
		
		if (doneReindex || halted) {
			return;
		}

        try {				
			if (reindexSearchResults.hasMoreElements()) {
				
				reindexRecordSet();

			} else {

				// all done
				client.admin().indices().flush(new FlushRequest(esBulkClient.indexAlias())).actionGet();
				recordReindexDone();
				doneReindex = Boolean.TRUE;
			}				

		} catch (Throwable ex) {
			// Throwables are passed to ThrowableUtil.propagateIfVME first. Only an exact
			// InterruptedException ends the job; any other error is logged and the next run()
			// tries again with the same cursor.
			ThrowableUtil.propagateIfVME(ex);

			if (ex.getClass() == InterruptedException.class) {
				doneReindex = Boolean.TRUE;
			} else {
				DrivenLogger.LOG.error("failed to re-index records", ex);
			}
		}
	}

	/**
	 * While the cluster status is unavailable or RED, it returns without consuming a page, so the
	 * next run() retries that page.
	 */
	protected void reindexRecordSet() {
		if( !isClusterHealthy() ) {
			DrivenLogger.LOG.info("reindex waiting until cluster is online");
			return;
		}

		try {
			SearchHits searchHits = reindexSearchResults.nextElement();
            List<T> updateItems = getNextReindexBatch(searchHits);

			// An empty batch skips the bulk write but still flushes when doFlush is set, and it
			// reports progress with a count of zero.
			if (updateItems.size() > 0) {
				BulkResponse bulkResponse = esBulkClient.put(updateItems).getBulkResponse();
				
				if (bulkResponse.hasFailures()) {
					DrivenLogger.LOG.error("processing failures with reindex: {}" , bulkResponse.buildFailureMessage());
				}

				// Pairs each bulk item with the object at the same position in updateItems. This
				// relies on the response listing one item per submitted object, in submission
				// order.
				BulkItemResponse[] bulkItemResponses = bulkResponse.getItems();
				
				Map<String, Long> opTypes = new HashMap<String, Long>();
				int originalListPos = 0;
				// Tallies items by getType(); for example, three items of one type and two of
				// another are logged as a map with counts 3 and 2.
				for (BulkItemResponse bulkItemResponse : bulkItemResponses) {
					String opType  = bulkItemResponse.getType();
					if (opTypes.containsKey(opType)) {
						opTypes.put(opType, opTypes.get(opType) + 1L);
					} else {
						opTypes.put(opType, 1L);
					}
					
					if (bulkItemResponse.isFailed()) {
						DrivenLogger.LOG.error("reindex failed with {} for:\n {}", bulkItemResponse.getFailureMessage(), updateItems.get(originalListPos).toString());
					}
					originalListPos++;
					
				}

				DrivenLogger.LOG.info("reindex operations: {}", opTypes);
			}			
			
			if (doFlush) {
				client.admin().indices().flush(new FlushRequest(esBulkClient.indexAlias())).actionGet();
			}

			reindexManager.recordReindexProgress(toIndex, updateItems.size(),reindexSearchResults.getRemainingRecords(),
					reindexSearchResults.getTotalResults());
			
		} catch (Exception ex) {
			// Errors are logged and recorded against the target index. If the failure came after
			// nextElement(), that page is not retried.
			DrivenLogger.LOG.error("reinidexing error", ex);
		    indexStatusManager.recordReindexError(toIndex, ex);
		}		
	}
	
	/**
	 * Only an exception from the status service or a RED status counts as unhealthy; yellow, green
	 * and any other value return true.
	 */
	public boolean isClusterHealthy() {
		ClusterHealthStatus clusterHealthStatus = null;
		
		try {
			clusterHealthStatus = esStatusService.getStatus();
		} catch (Exception ex) {
			DrivenLogger.LOG.error("unable to get cluster health", ex);
			return false;
		}

		if (clusterHealthStatus == ClusterHealthStatus.RED) {
			DrivenLogger.LOG.error("can not determine reindex manager when cluster health is {}", clusterHealthStatus);
			return false;
		}
		
		return true;
	}
	
	protected String getJobName() {
		return getClass().getSimpleName();
	}
	
	/**
	 * Maps one hit to the object to write; returning null skips the hit.
	 */
	protected abstract T convert(SearchHit searchHit) throws Exception;

	protected String[] getReindexFields() {
		return REINDEX_FIELDS;
	}

	protected String[] getExcludedTypes() {
		return SKIP_TYPES;
	}

	/**
	 * No included types by default, so no should clauses are added and only the exclusions and
	 * ranges apply.
	 */
	protected String[] getIncludedTypes() {
		return new String[] {};
	}
	
	protected Boolean isDataTransformationOnly() {
		return Boolean.FALSE;
	}
	
	protected RangeFilterBuilder getRangeInclusion() {
		return rangeInclusion;
	}
	
	protected FilterBuilder getRangeOmission() {
		return rangeOmission;
	}
	
}
