/*
 * Adds flow and app parent references to step and slice documents within one index, in two phases
 * driven by repeated run() calls. First it scrolls through flow and step documents and fills two
 * in-memory maps: step id to flow id, and flow id to app id. Only after that scroll is exhausted
 * does run() hand over to the base job, which scrolls step and slice documents and rewrites those
 * that gain new parents. Both searches share the optional submitTime range built in the
 * constructor. init() must be called before the first run(), since both cursors are opened there.
 */
package driven.server.es.reindex;

import driven.common.es.ScrollableSearchResults;
import driven.common.es.client.ESBulkClient;
import driven.common.es.client.core.ESCascadingXContentBulkClient;
import driven.common.es.index.IndexClient;
import driven.common.es.status.IndexStatusManager;
import driven.common.util.ThrowableUtil;
import driven.common.util.logging.DrivenLogger;
import driven.management.meta.ProcessType;
import driven.management.schema.ChildSchema;
import driven.management.schema.ProcessSchema;
import driven.server.es.ESStatusService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.admin.indices.flush.FlushRequest;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeFilterBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;

public class GenealogyReindexJob extends ESReindexJob<Map<String,Object>> {

	/**
	 * Initial capacity of each lookup map.
	 */
	protected static final int INITIAL_INDEX_SIZE = 500000;
	/**
	 * 86,400,000. The int product fits, and it is widened to long where it is multiplied by
	 * daysToIndex.
	 */
	public static final long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;

	/**
	 * Switches run() from the parent-lookup phase to the base reindex phase.
	 */
	protected boolean parentMapsPopulated = Boolean.FALSE;
	private final Integer daysToIndex;
	Map<String, String> stepToFlowIdMap = new HashMap<String, String>(INITIAL_INDEX_SIZE);
	Map<String, String> flowToAppIdMap = new HashMap<String, String>(INITIAL_INDEX_SIZE);
	ScrollableSearchResults parentDocRecordSearch;
	
	public GenealogyReindexJob(IndexClient indexClient, Integer hitsPerPage,
			Long keepMinutes, ReindexManager reindexManager, IndexStatusManager indexStatusManager, Boolean doFlush,
			Boolean forceReindex, ESStatusService esStatusService, Date startDate, Integer daysToIndex) {
		super(indexClient.indexName(), indexClient, startDate, hitsPerPage, keepMinutes, reindexManager, indexStatusManager,
				doFlush, (ESBulkClient) new ESCascadingXContentBulkClient(indexClient), forceReindex, esStatusService);

		// convert() returns null for documents that need no change, so those nulls are not logged
		// as errors.
		this.logConvertNullAsError = false;
		// daysToIndex must be assigned before buildRangeRestriction() reads it; startDate is
		// already set by the super constructor.
		this.daysToIndex = daysToIndex;
		this.rangeInclusion = buildRangeRestriction();
	}

	/**
	 * Dispatches each call to the current phase. The call that finishes the parent phase does no
	 * reindexing itself.
	 */
	@Override
	public void run() {
		if (parentMapsPopulated) {
			super.run();
		} else {
			runParentPopulation();
			// still populating parents
		}
	}
	
	@Override
	protected void init() throws Exception {
		// The base cursor is opened first, and both cursors use the range filter set in the
		// constructor.
		super.init();
		parentDocRecordSearch = getParentSearchResults();
	}

	/**
	 * Returns the source map with the merged parents list, or null when the hit has no parents
	 * key, no parents can be resolved, or every resolved parent is already present. For example, a
	 * slice whose parents hold only step s1, with s1 mapped to flow f1 and f1 to app a1, gains two
	 * entries for f1 and a1. On a second pass, contains() finds both, null is returned and nothing
	 * is rewritten.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected Map<String, Object> convert(SearchHit searchHit) throws Exception {
		
		List<Object> allParents = new ArrayList<>();
		Map<String,Object> contents = (Map<String,Object>) searchHit.sourceAsMap();
		
		if( !contents.containsKey(ChildSchema.ProcessChild.parents) ) {
			// no parents exist, return nothing
			return null;
		}
	
		allParents.addAll( (List<Object>) contents.get(ChildSchema.ProcessChild.parents));

		List<Map> newParents = getParentsToAppend(searchHit);
		if( newParents.size() == 0 ) {
			//system was unable to resolve parents, return nothing
			return null;
		}
		
		int countParentsBefore = allParents.size();

		for (Map parentMap : newParents ) {
			// contains() compares maps with equals(), so an existing parent matches only if its
			// entries are exactly the same type and id pair.
			if( !allParents.contains(parentMap)) {
				allParents.add(parentMap);
			}
		}

		if (countParentsBefore == allParents.size()) {
			// if size didn't change, nothing added
			return null;
		}

		contents.put(ChildSchema.ProcessChild.parents, allParents);
		return contents;
	}

	/**
	 * Returns an empty list on any failure to resolve; otherwise it returns exactly two maps, flow
	 * then app.
	 */
	protected List<Map> getParentsToAppend(SearchHit searchHit) {
		List<Map> newParents = new ArrayList<Map>();
	
		String stepId = null;
		// A step resolves through its own id, and a slice through the id of its step parent; if a
		// slice has several step parents, the last one wins.
		if( searchHit.getType().equals(ProcessType.step.toString())) {
			stepId = searchHit.getId();
		} else if( searchHit.getType().equals(ProcessType.slice.toString())) {
			Map<String, Object> source = searchHit.sourceAsMap();
			@SuppressWarnings("unchecked")
			List<Object> parents = (List<Object>) source.get(ChildSchema.ProcessChild.parents);
			for(Object parent : parents) {
				if (ProcessType.step.name().equals(((Map) parent).get(ProcessSchema.Process.type))) {
					stepId = (String) ((Map) parent).get(ProcessSchema.Process.id);
				}
			}
		} else {
			DrivenLogger.LOG.error("{} _type can't be used in genealogy processing", searchHit.getType());
			return newParents;
		}
	
		if( stepId == null ) {
			DrivenLogger.LOG.error("no slice parent found in slice: {}", searchHit.getId() );
			return newParents;
		}
	
		// Lookups depend on the parent phase having seen the step and flow documents, so documents
		// outside the range filter are not in the maps.
		String flowId = stepToFlowIdMap.get(stepId);
		if( flowId == null ) {
			DrivenLogger.LOG.error("no flowId found in map for step: {}", stepId);
			return newParents;
		}
	
		String appId = flowToAppIdMap.get(flowId);
		if( appId == null ) {
			DrivenLogger.LOG.error("no appId found in map for flow: {}", flowId );
			return newParents;
		}
		
		
		Map<String, Object> flowParentMap = new HashMap<>();
		flowParentMap.put(ProcessSchema.Process.type, ProcessType.flow.toString());
		flowParentMap.put(ProcessSchema.Process.id, flowId);
		newParents.add(flowParentMap);
	
		Map<String, Object> appParentMap = new HashMap<>();
		appParentMap.put(ProcessSchema.Process.type, ProcessType.app.toString());
		appParentMap.put(ProcessSchema.Process.id, appId);
		newParents.add(appParentMap);
		
		return newParents;
	}
	
	/**
	 * Mirrors the base run() for the parent cursor: one page per call and a flush at the end. An
	 * exact InterruptedException also ends the phase, so reindexing can start.
	 */
	protected void runParentPopulation() {
		if (parentMapsPopulated || halted) {
			return;
		}

        try {
			if (parentDocRecordSearch.hasMoreElements()) {
				
				processNextParentBatch();

			} else {

				// all done
				client.admin().indices().flush(new FlushRequest(esBulkClient.indexAlias())).actionGet();
				parentMapsPopulated = Boolean.TRUE;
			}				

		} catch (Throwable ex) {
			ThrowableUtil.propagateIfVME(ex);

			if (ex.getClass() == InterruptedException.class) {
				parentMapsPopulated = Boolean.TRUE;
			} else {
				DrivenLogger.LOG.error("failed to re-index records", ex);
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected void processNextParentBatch() {
		if( !isClusterHealthy() ) {
			DrivenLogger.LOG.info("reindex parent calculation waiting until cluster is online");
			return;
		}

		try {

			SearchHits searchHits = parentDocRecordSearch.nextElement();
			
            int currentBatchSize = searchHits.getHits().length;
			if (currentBatchSize > 0) {

				for (SearchHit searchHit : searchHits.getHits()) {
					try {
						Map<String, Object> source = searchHit.sourceAsMap();
						List<Map<String, String>> parents = (List<Map<String, String>>) source.get(ChildSchema.ProcessChild.parents);

						if(parents == null) {
							
							DrivenLogger.LOG.error("found no parents for object {} - skipping", searchHit.getId());

						} else if(ProcessType.flow.name().equals(searchHit.getType())) {
							//flow
							for(Map<String, String> parent : parents) {
								// If a flow lists several app parents, the last one is kept; steps
								// likewise keep their last flow parent.
								if(ProcessType.app.name().equals(parent.get(ProcessSchema.Process.type))) {
									flowToAppIdMap.put(searchHit.getId(), parent.get(ProcessSchema.Process.id));
								}
							}

							if(!flowToAppIdMap.containsKey(searchHit.getId())) {
								DrivenLogger.LOG.error("flow {} does not have an app parent", searchHit.getId());
							}
						} else if(ProcessType.step.name().equals(searchHit.getType())) {
							//step
							for(Map<String, String> parent : parents) {
								if(ProcessType.flow.name().equals(parent.get(ProcessSchema.Process.type))) {
									stepToFlowIdMap.put(searchHit.getId(), parent.get(ProcessSchema.Process.id));
								}
							}

							if(!stepToFlowIdMap.containsKey(searchHit.getId())) {
								DrivenLogger.LOG.error("step {} does not have a flow parent", searchHit.getId());
							}
						} else {
							DrivenLogger.LOG.error("_type {} should not be in parent list", searchHit.getType());
						}
					} catch (Throwable ex) {
						// A bad document is logged and skipped, so the rest of the page still
						// loads.
						ThrowableUtil.propagateIfVME(ex);
						DrivenLogger.LOG.error("unable to process _type: {}, id: {}. skipping. error:\n{}\n _source:\n{}", searchHit.getType(), searchHit.getId(), ex.getStackTrace(),
								searchHit.sourceAsString());
					}
				}

				DrivenLogger.LOG.info("processed {} docs into parent lookup maps ", currentBatchSize);

			} else {
				parentMapsPopulated = Boolean.TRUE;
			}			

		} catch (Exception ex) {
			DrivenLogger.LOG.error("reindexing error", ex);
			indexStatusManager.recordReindexError(toIndex, ex);
		}		
	}
	
	@Override
	protected void recordReindexDone() throws Exception {
		super.recordReindexDone();
		// The base class records completion as a data transformation because
		// isDataTransformationOnly() is true here; a restart is then flagged.
		reindexManager.setRestartNeeded(Boolean.TRUE);
	}
	
	@Override
	protected String[] getIncludedTypes() {
		return new String[] {ProcessType.step.toString(), ProcessType.slice.toString()};
	}
	
	@Override
	protected Boolean isDataTransformationOnly() {
		return Boolean.TRUE;
	}

	@Override
	protected String getJobName() {
		return "Genealogy";
	}

	/**
	 * Returns null when startDate is null, so no range is applied. Otherwise submitTime must be
	 * from the start time onward and, when daysToIndex is set, below the start plus that many
	 * days; for example, 7 days adds 604,800,000 ms.
	 */
	protected RangeFilterBuilder buildRangeRestriction() {

		if (startDate == null) {
			DrivenLogger.LOG.info("re-indexing all records");
			return null;
		}

		long startEpoch = startDate.getTime();
		RangeFilterBuilder rangeFilterBuilder = FilterBuilders.rangeFilter("submitTime").from(startEpoch);

		// if don't know the days to index, assume all time from start time
		if (daysToIndex == null) {
			DrivenLogger.LOG.info("re-indexing from {} to today", startDate.toString());
		} else {
			long endEpoch = startEpoch + (daysToIndex * MILLISECONDS_PER_DAY);
			rangeFilterBuilder.lt(endEpoch);
			DrivenLogger.LOG.info("re-indexing {} days starting with {}", daysToIndex, startDate.toString());
		}
		
		return rangeFilterBuilder;
	}
	
	/**
	 * Selects flow and step documents, plus the range filter when present, and requests only
	 * _source and _type. Unlike the base search, it applies no excluded types.
	 */
	protected ScrollableSearchResults getParentSearchResults() {
		BoolFilterBuilder boolFilterBuilder = FilterBuilders.boolFilter();

		boolFilterBuilder.should(FilterBuilders.termFilter("_type", ProcessType.flow.toString()));
		boolFilterBuilder.should(FilterBuilders.termFilter("_type", ProcessType.step.toString()));	

		if (getRangeInclusion() != null ) {
			boolFilterBuilder.must(getRangeInclusion());
		}
		
		SearchRequestBuilder searchRequestBuilder = client.prepareSearch(fromIndex)
				.setIndices(fromIndex).setSize(scrollSize).setSearchType(SearchType.SCAN).addFields("_source", "_type")
				.setScroll(TimeValue.timeValueMinutes(keepMinutes))
				.setQuery(QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), boolFilterBuilder));

		SearchResponse searchResponse = searchRequestBuilder.execute().actionGet();
		DrivenLogger.LOG.info("found {} records for genealogy update'", searchResponse.getHits().getTotalHits(), fromIndex, toIndex);
		return new ScrollableSearchResults(searchResponse, client, keepMinutes);
	}

}
