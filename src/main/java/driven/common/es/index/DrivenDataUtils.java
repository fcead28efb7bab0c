package driven.common.es.index;

import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import driven.DrivenException;
import driven.common.es.client.ESClient;
import driven.common.es.client.ESDirectoryClient;
import driven.common.es.client.core.ESScopeClient;
import driven.common.es.client.entity.BindingClient;
import driven.common.es.index.cascading.CascadingIndexClient;
import driven.common.es.index.slice.SliceIndexClient;
import driven.common.util.logging.DrivenLogger;
import driven.management.meta.ProcessType;
import driven.management.schema.AppSchema;
import driven.management.schema.ChildSchema;
import driven.management.schema.ProcessSchema;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.update.UpdateRequestBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.script.ScriptService;
import org.elasticsearch.search.SearchHit;

/**
 * Helpers to time-shift, delete, export and import app hierarchies (app, flow, tap, cascade, step,
 * node, slice) stored in Elasticsearch.
 */
public class DrivenDataUtils {

    /**
     * Upper bound on ids per terms query in exportDataBatches, so each query stays within the
     * clause limit.
     */
    private static int ES_MAX_CLAUSE_COUNT = 1024;
    /**
     * Records per bulk request during import. Each batch call sends at most this many updates.
     */
    final static int BULK_IMPORT_BATCH_SIZE = 10000;

    public static final String DOC_TYPE = "docType";
    public static final String DOC_ID = "docID";
    public static final String DOC = "doc";

    /**
     * Shifts the app document, then each of its flows. Flows are looked up by parent id, and a
     * null result skips them.
     */
    public static void timeShiftApp(String id, long shift, IndexClient indexClient) throws IOException {

        timeShift(ProcessType.app, id, shift, indexClient);
        ESScopeClient esClient = new ESScopeClient(indexClient);
        Set<String> flowIDs = esClient.findChildIDsFromParentIDs(ProcessType.flow, Lists.newArrayList(id));
        if (flowIDs != null) {
            for (String flowID : flowIDs)
                timeShift(ProcessType.flow, flowID, shift, indexClient);
        }
    }

    /**
     * Applies the groovy script resource to one document, passing the shift as the "shift"
     * parameter. Routing by id must match how the document was indexed, or the update misses it.
     */
    private static void timeShift(ProcessType type, String id, long shift, IndexClient indexClient) throws IOException {

        Map<String, Object> params = Maps.newHashMap();
        params.put("shift", shift);
        String script = IOUtils.toString(DrivenDataUtils.class.getResourceAsStream("/driven/common/es/script/time-shift.groovy.script"));
        String indexAlias = indexClient.getIndexManager().getTimeBasedIndex(type).getAlias();

        indexClient.getClient().prepareUpdate(indexAlias, type.name(), id).setRouting(id)
                .setScript(script, ScriptService.ScriptType.INLINE).setScriptLang("groovy").setScriptParams(params).execute().actionGet();
    }

    /**
     * Children and bindings are removed before the app document itself, because finding the
     * children needs the app id.
     */
    public static void deleteApps(Collection<String> appIDs, CascadingIndexClient cascadingIndex) {
        for (String id : appIDs) {
            deleteAppChildren(id, cascadingIndex);
            deleteAppBinding(id, cascadingIndex);
            cascadingIndex.getClient().prepareDeleteByQuery("current_cascading").setTypes(ProcessType.app.name())
                    .setQuery(QueryBuilders.termQuery("id", id)).execute().actionGet();
        }
    }

    static void deleteAppBinding(String id, CascadingIndexClient cascadingIndex) {
        new BindingClient(cascadingIndex.getESClientProvider()).deleteForAppId(id);
    }

    /**
     * Taps are matched by flow parentID, so the flow ids must be read before the flows are deleted
     * by the second query.
     */
    static void deleteAppChildren(String appId, CascadingIndexClient cascadingIndex) {

        ESScopeClient esClient = new ESScopeClient(cascadingIndex);
        Set<String> flowIDs = esClient.findChildIDsFromParentIDs(ProcessType.flow, Lists.newArrayList(appId));
        cascadingIndex.getClient().prepareDeleteByQuery("current_cascading").setTypes("tap")
                .setQuery(QueryBuilders.inQuery("parentID", flowIDs)).execute().actionGet();
        // Cascades, flows, steps, nodes and slices carry a nested parents array. One nested term
        // query removes every level under the app at once.
        cascadingIndex.getClient().prepareDeleteByQuery("current_cascading", "current_slice")
                .setTypes(ProcessType.cascade.name(), ProcessType.flow.name(), ProcessType.step.name(), ProcessType.node.name(), ProcessType.slice.name())
                .setQuery(QueryBuilders.nestedQuery("parents", FilterBuilders.termFilter("parents.id", appId))).execute().actionGet();
    }

    /**
     * Exports apps
     *
     * @return total records exported
     */
    public static long exportApps(ObjectWriter jsonWriter, PrintStream stream, List<String> appIds, CascadingIndexClient cascadingIndex) throws IOException {
        // Each level's ids come from the previous level's ids, so the export order matters: app,
        // flow, tap, cascade, step, node, slice.
        long count = 0;
        ESScopeClient esClient = new ESScopeClient(cascadingIndex);

        // export app info
        count += exportData(jsonWriter, stream, ProcessType.app.name(), appIds, cascadingIndex);
        // no apps exit because there are no app data records
        if (count < 1)
            return 0;

        // export flow info
        Set<String> flowInfoIds = esClient.findChildIDsFromParentIDs(ProcessType.flow, appIds);
        // Flow ids can exceed the clause limit, so they are exported in batches.
        count += exportDataBatches(jsonWriter, stream, ProcessType.flow.name(), flowInfoIds, cascadingIndex);

        // export taps info
        ESDirectoryClient esDirectoryClient = new ESDirectoryClient(cascadingIndex);
        // Taps are found from flow ids, not from app ids.
        Set<String> tapIds = esDirectoryClient.findTapChildIDsFromFlowIDs(flowInfoIds);
        count += exportDataBatches(jsonWriter, stream, "tap", tapIds, cascadingIndex);

        // export cascade info
        Set<String> cascadeInfoIds = esClient.findChildIDsFromParentIDs(ProcessType.cascade, appIds);
        count += exportDataBatches(jsonWriter, stream, ProcessType.cascade.name(), cascadeInfoIds, cascadingIndex);

        // export step info
        Set<String> stepInfoIds = esClient.findChildIDsFromParentIDs(ProcessType.step, flowInfoIds);
        count += exportDataBatches(jsonWriter, stream, ProcessType.step.name(), stepInfoIds, cascadingIndex);

        // export node info
        Set<String> nodeInfoIds = esClient.findChildIDsFromParentIDs(ProcessType.node, stepInfoIds);
        count += exportDataBatches(jsonWriter, stream, ProcessType.node.name(), nodeInfoIds, cascadingIndex);

        // export slices
        Set<String> sliceInfoIds = esClient.findChildIDsFromParentIDs(ProcessType.slice, stepInfoIds);
        // Slices live in the slice index, so a slice client is used for the lookup of the alias.
        SliceIndexClient sliceIndex = new SliceIndexClient(cascadingIndex);
        count += exportDataBatches(jsonWriter, stream, ProcessType.slice.name(), sliceInfoIds, sliceIndex);

        return count;
    }

    /**
     * Splits ids into sets of at most ES_MAX_CLAUSE_COUNT. For example, 2500 ids give queries of
     * 1024, 1024 and 452.
     */
    private static long exportDataBatches(ObjectWriter jsonWriter, PrintStream stream, String docType, Collection<String> ids,
                                          IndexClient indexClient) throws IOException {
        long totalCount = 0;

        // take a copy to be able to remove items
        Set<String> localInputSet = new HashSet<String>(ids);

        // Terminates because each pass removes at least one id. Empty input returns 0 without
        // querying.
        while (localInputSet.size() > 0) {
            Set<String> idBatch = new HashSet<String>();
            Iterator<String> iter = localInputSet.iterator();
            int cnt = 0;
            while (iter.hasNext()) {
                idBatch.add(iter.next());
                cnt++;
                // Ends the batch at the limit. The ids that remain are picked up on the next outer
                // pass.
                if (cnt == ES_MAX_CLAUSE_COUNT)
                    break;
            }

            totalCount += DrivenDataUtils.exportData(jsonWriter, stream, docType, idBatch, indexClient);
            // remove all processed ids
            localInputSet.removeAll(idBatch);
        }

        return totalCount;
    }

    /**
     * Writes one JSON line per hit: {docType, docID, doc}. A null ids collection selects every
     * document of the type, fetched in pages of 1000.
     */
    private static long exportData(ObjectWriter jsonWriter, PrintStream stream, String docType, Collection<String> ids,
                                   IndexClient indexClient) throws IOException {
        if (ids != null)
            System.out.println(String.format("Exporting %d of type '%s' ", ids.size(), docType));

        String indexAlias = indexClient.getIndexManager().getTimeBasedIndex(ESClient.indexType(docType)).getAlias();
        SearchRequestBuilder builder = indexClient.getClient().prepareSearch(indexAlias).setTypes(docType)
                .setQuery(ids == null ? QueryBuilders.matchAllQuery() : QueryBuilders.termsQuery(ProcessSchema.Process.id, ids)).setFrom(0);
        if (ids != null)
            builder.setSize(ids.size());
        else
            builder.setSize(1000);
        SearchResponse search = builder.execute().actionGet();
        // Total hits fixes how many documents are written. Paging continues until that many have
        // been written.
        long total = search.getHits().getTotalHits();

        long count = 0;
        // Each extra page starts at the count written so far. For example, with total 2500 and
        // size 1000, from becomes 1000, then 2000.
        while (count < total) {
            if (search.getHits().getHits().length == 0) {
                break;
            }
            Iterator<SearchHit> itr = search.getHits().iterator();
            while (itr.hasNext()) {
                count += 1;
                SearchHit hit = itr.next();

                // LinkedHashMap keeps docType, docID, doc in this order in the output line.
                Map<String, Object> item = new LinkedHashMap<String, Object>();
                Map<String, Object> source = hit.sourceAsMap();
                item.put(DOC_TYPE, docType);
                // docID is taken from the source "id" field, not from the hit id.
                item.put(DOC_ID, source.get("id"));
                item.put(DOC, source);

                // Output JSON - but on one line and without a separator
                jsonWriter.writeValue(stream, item);
                // new line separator
                stream.println();
            }
            if (count < total) {
                search = builder.setFrom((int) count).execute().actionGet();
            }
        }
        return count;
    }

    /**
     * Reads a batch of app records. Modifies records in compatibility with 1.1.
     * Loads records into elastic search with bulk operation
     *
     * @return Number of records read from values iterator and loaded into Elastic search
     */
    public static long importAndMigrateAppBatch(MappingIterator<Object> values, AppImportAndMigrateContext context, Set<String> appIds,
                                                IndexClient indexClient) throws IOException {
        // Returning 0 here is what ends the caller's batch loop at end of input.
        if (!values.hasNextValue())
            return 0;

        long count = 0;
        BulkRequestBuilder bulkRequest = indexClient.getClient().prepareBulk();
        // get a batch of records or until we reach end of values
        while (values.hasNextValue() && (count < BULK_IMPORT_BATCH_SIZE)) {
            // Counted before the document is processed, so the return value is the number of
            // records read in this batch.
            count++;
            Map<String, Object> map = (Map<String, Object>) values.nextValue();
            String docType = (String) map.get(DOC_TYPE);
            String docID = (String) map.get(DOC_ID);
            Map<String, Object> docMap = (Map<String, Object>) map.get(DOC);

            // fix up values
            // fix values in docType to be compatible with 1.1
            if (docType.equals("Info") || docType.equals("Stats")) {
                context.setRequiresMigration();
                // set original load source
                docMap.put(AppSchema.App.drivenOriginalSource, "importAndMigrateAppBatch - 1.1-wip-XXX");

                if (docType.equals("Info")) {
                    // prepare to build parents array
                    List<Map<String, Object>> parents = (docMap.containsKey(ChildSchema.ProcessChild.parents)) ? (List<Map<String, Object>>) docMap.get(ChildSchema.ProcessChild.parents) : Collections.EMPTY_LIST;
                    for (Map<String, Object> parentMap : parents) {
                        if (parentMap.get(ProcessSchema.Process.type).equals(ProcessType.app.toString()))
                            // save off app parent of flow
                            context.putFlowParentId(docID, (String) parentMap.get(ProcessSchema.Process.id));
                        else if (parentMap.get(ProcessSchema.Process.type).equals(ProcessType.flow.toString()))
                            // save off flow parent of step
                            context.putStepParentId(docID, (String) parentMap.get(ProcessSchema.Process.id));
                    }
                }
                // The real process type is read from the document, so the type written is e.g.
                // "flow" rather than "Info".
                docType = (String) docMap.get(ProcessSchema.Process.type);
            } else if (docType.equals("Tap")) {
                docType = "tap";
            }

            // appIds is optional. A null value skips collecting.
            if (ProcessType.app.toString().equals(docType) && (appIds != null))
                appIds.add(docID);

            String indexName = indexClient.getIndexManager().getTimeBasedIndex(ESClient.indexType(docType)).getAlias();
            // Upserts the original doc map. For Info/Stats records this map already holds the
            // original-source field added above.
            UpdateRequestBuilder request = indexClient.getClient().prepareUpdate(indexName, docType, docID).setRouting(docID).setDoc((Map<String, Object>) map.get(DOC)).setDocAsUpsert(true);
            bulkRequest.add(request);
        }

        BulkResponse bulkResponse = bulkRequest.execute().actionGet();
        // Any single failed item fails the whole import, after each failure is logged.
        if (!bulkResponse.hasFailures())
            return count;
        // report errors
        BulkItemResponse[] failures = bulkResponse.getItems();
        for (BulkItemResponse failure : failures) {
            if (failure.isFailed())
                DrivenLogger.LOG.error(failure.getFailureMessage());
        }
        throw new DrivenException(bulkResponse.buildFailureMessage());
    }

    /**
     * Should be invoked only where we are restoring a previous apps backup.
     * "context" must correspond to a previous app import invocation.
     * Method loads app records from "values" into elastic search in batches.
     * Modifies records in compat with 1.1 app records. Method loads records into
     * elastic search using bulk operation.
     *
     * @return The number of records read from "values" and loaded into elastic search
     */
    public static long finishMigrateAppBatch(MappingIterator<Object> values, AppImportAndMigrateContext context, IndexClient indexClient) throws IOException {

        // Nothing to do when the first pass saw no older-format records.
        if (!context.getRequiresMigration() || !values.hasNextValue())
            return 0;

        // running total of records processed
        long totalCount = 0;
        // running total of records upserted
        long countUpsert = 0;
        BulkRequestBuilder bulkRequest = indexClient.getClient().prepareBulk();
        // get a batch of records or until we reach end of values
        while (values.hasNextValue() && (countUpsert < BULK_IMPORT_BATCH_SIZE)) {
            totalCount++;
            Map<String, Object> map = (Map<String, Object>) values.nextValue();
            String docType = (String) map.get(DOC_TYPE);
            String docID = (String) map.get(DOC_ID);
            Map<String, Object> docMap = (Map<String, Object>) map.get(DOC);
            // migrate parents for "Info" doc types
            if (docType.equals("Info")) {
                // prepare to build parents array
                List<Map<String, Object>> parents = (docMap.containsKey(ChildSchema.ProcessChild.parents)) ? (List<Map<String, Object>>) docMap.get(ChildSchema.ProcessChild.parents) : new ArrayList<Map<String, Object>>();
                docType = (String) docMap.get(ProcessSchema.Process.type);
                // Steps already reference their flow. The app is found through flowParentIdMap.
                if (docType.equals(ProcessType.step.toString())) {
                    // create app parent map and add to parents array
                    String appId = context.getFlowParentId(getParentTypeId(parents, ProcessType.flow));
                    parents.add(makeParentMap(ProcessType.app, appId));
                }
                // Slices reference only their step. The chain runs step to flow to app through the
                // two maps.
                if (docType.equals(ProcessType.slice.toString())) {
                    // create flow parent map, app parent map and add to parents array
                    String stepId = getParentTypeId(parents, ProcessType.step);
                    String flowId = context.getStepParentId(stepId);
                    String appId = context.getFlowParentId(flowId);
                    parents.add(makeParentMap(ProcessType.flow, flowId));
                    parents.add(makeParentMap(ProcessType.app, appId));
                }
                // add parents docMap - if necessary
                if (parents.size() > 0)
                    docMap.put(ChildSchema.ProcessChild.parents, parents);
                String indexAlias = indexClient.getIndexManager().getTimeBasedIndex(ESClient.indexType(docType)).getAlias();
                UpdateRequestBuilder request = indexClient.getClient().prepareUpdate(indexAlias, docType, docID).setRouting(docID).setDoc(docMap).setDocAsUpsert(true);
                bulkRequest.add(request);
                // upsert completed - record count
                countUpsert++;
            }
        }

        BulkResponse bulkResponse = bulkRequest.execute().actionGet();
        // As in the first pass, one failed item fails the migration.
        if (!bulkResponse.hasFailures())
            return totalCount;
        // report errors
        BulkItemResponse[] failures = bulkResponse.getItems();
        for (BulkItemResponse failure : failures) {
            if (failure.isFailed())
                DrivenLogger.LOG.error(failure.getFailureMessage());
        }
        throw new DrivenException(bulkResponse.buildFailureMessage());
    }

    /**
     * Method will import non compat backup apps - previous to 1.1 - and migrate the app
     * records to 1.1 app entity format.  If the import file is compat with 1.1 - then
     * parents will be present and no need for the migration step.
     *
     * @param jsonReader  - the map reader
     * @param inputFile   - import file - may be a .gz file
     * @param appIds      - if specified will hold a set of app ids
     * @return The size of count of records imported
     */
    public static long importAndMigrateAppsFromFile(ObjectReader jsonReader, File inputFile, Set<String> appIds, IndexClient indexClient) throws IOException {

        // A .gz extension switches to gzip decoding. Any other name is read as plain JSON lines.
        InputStream stream = new FileInputStream(inputFile);
        if ("gz".equals(Files.getFileExtension(inputFile.getAbsolutePath())))
            stream = new GZIPInputStream(stream);

        MappingIterator<Object> values = jsonReader.readValues(stream);
        AppImportAndMigrateContext context = new AppImportAndMigrateContext();

        // total number of records imported
        long totalCount = 0;
        // number of records imported in current batch
        long count;

        // import and migrate in batches of BULK_IMPORT_BATCH_SIZE
        while ((count = importAndMigrateAppBatch(values, context, appIds, indexClient)) != 0)
            totalCount += count;

        // no migration required - no further action required
        if (!context.getRequiresMigration()) {
            stream.close();
            return totalCount;
        }

        // total number of records migrated
        long totalMigrateCount = 0;
        // The file is reopened because the migration pass needs the parent maps, which are
        // complete only after the whole first pass.
        stream.close();
        stream = new FileInputStream(inputFile);
        if ("gz".equals(Files.getFileExtension(inputFile.getAbsolutePath())))
            stream = new GZIPInputStream(stream);
        values = jsonReader.readValues(stream);
        while ((count = finishMigrateAppBatch(values, context, indexClient)) != 0)
            totalMigrateCount += count;

        stream.close();
        // should migrate the exact number of records imported
        if (totalCount != totalMigrateCount)
            throw new DrivenException("total import count should be the same as total migrate count");
        return totalMigrateCount;
    }

    /**
     * Gets the id of parent of specified ProcessType in "parents" array
     *
     * @return parent id
     */
    private static String getParentTypeId(List<Map<String, Object>> parents, ProcessType type) {
        for (Map<String, Object> parent : parents) {
            if (parent.get(ProcessSchema.Process.type).equals(type.toString()))
                return (String) parent.get(ProcessSchema.Process.id);
        }

        return null;
    }

    /**
     * Make a parent map given a type and id
     *
     * @return parent map
     */
    private static Map makeParentMap(ProcessType type, String id) {

        Map<String, Object> appParentMap = new LinkedHashMap<String, Object>();
        appParentMap.put(ProcessSchema.Process.type, type.toString());
        appParentMap.put(ProcessSchema.Process.id, id);
        return appParentMap;
    }

    /**
     * Provides context for an import and migrate iteration
     */
    protected static class AppImportAndMigrateContext {
        boolean requiresMigration = false;

        public void setRequiresMigration() {
            requiresMigration = true;
        }

        Map<String, String> stepParentIdMap = new HashMap<String, String>();
        Map<String, String> flowParentIdMap = new HashMap<String, String>();

        public void putFlowParentId(String flowId, String appId) {
            flowParentIdMap.put(flowId, appId);
        }

        public String getFlowParentId(String flowId) {
            return flowParentIdMap.get(flowId);
        }

        public void putStepParentId(String stepId, String flowId) {
            stepParentIdMap.put(stepId, flowId);
        }

        public String getStepParentId(String stepId) {
            return stepParentIdMap.get(stepId);
        }

        public boolean getRequiresMigration() {
            return requiresMigration;
        }
    }

    public static int deDupBindings(CascadingIndexClient cascadingIndex) {
        return new BindingClient(cascadingIndex.getESClientProvider()).deDupBindings();
    }

}
