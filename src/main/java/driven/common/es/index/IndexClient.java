/*
 * Wraps one Elasticsearch index type. It builds index settings (shards, replicas, custom
 * analyzers), creates the time-based index, moves the alias off prior indexes and pushes the
 * per-type mappings described by the DrivenMapper. doIndexCreation runs these in order: create the
 * index, remove the alias from each prior index name, add the alias, apply all mappings, then
 * optionally load initial data. applyMissingMappings and updateAllMappings compare against
 * mappings read back from the cluster; their IndexStatusManager overloads record a MappingUpdated
 * message when something was sent. Each constructed instance is added to a shared synchronized
 * set, readable through getKnownIndexClients.
 */
package driven.common.es.index;

import driven.common.es.client.ESClient;
import driven.common.es.client.ESClientProvider;
import driven.common.es.mapping.DrivenMapper;
import driven.common.es.mapping.ESDataFormatConverter;
import driven.common.es.mapping.HierarchicalFieldMapping;
import driven.common.es.mapping.TypeMapping;
import driven.common.es.mapping.TypeMappingUtils;
import driven.common.es.status.IndexStatusManager;
import driven.common.es.status.reindex.MappingUpdated;
import driven.common.reindex.ReindexUtil;
import driven.common.util.HostUtil;
import driven.common.util.logging.DrivenLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.action.admin.indices.alias.IndicesAliasesResponse;
import org.elasticsearch.action.admin.indices.alias.exists.AliasesExistResponse;
import org.elasticsearch.action.admin.indices.mapping.delete.DeleteMappingRequestBuilder;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.IndicesAdminClient;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * The base ES index client class that provides a number of basic functionalities for interacting with an index
 * creating mappings, etc.
 */
public abstract class IndexClient extends ESClient implements ESClientProvider {

    /**
     * Length of the truncate_max token filter, so analyzers that use it cut each token to at most
     * 16000 characters.
     */
    static final int MAX_DRIVEN_ES_FIELD_LENGTH = 16000;

    protected final DrivenMapper drivenMapper;
    /**
     * Entries are added in the constructor and never removed in this class; the synchronized
     * wrapper keeps concurrent add calls from corrupting the set.
     */
    protected static Set<IndexClient> knownIndexClients = Collections.synchronizedSet(new HashSet<IndexClient>());

    public IndexClient(TimeBasedIndex.IndexType indexType, ESClientProvider esClientProvider, DrivenMapper drivenMapper) {
        super(indexType, esClientProvider);

        this.drivenMapper = drivenMapper;
        // Registers this instance so getKnownIndexClients can reach it.
        knownIndexClients.add(this);
    }

    /**
     * Shared by both creation paths. Shard and replica counts come from this client's
     * TimeBasedIndex, then appendAnalyzers adds the custom analyzers.
     */
    public ImmutableSettings.Builder getSettingsBuilder() {
        ImmutableSettings.Builder settingsBuilder = ImmutableSettings.settingsBuilder();
        settingsBuilder.put("index.number_of_shards", this.getIndexNumShards());
        settingsBuilder.put("index.number_of_replicas", this.getIndexNumReplicas());

        appendAnalyzers(settingsBuilder);
        return settingsBuilder;
    }

    /**
     * If the create request is not acknowledged, returns false before any alias or mapping work.
     * Otherwise the alias is detached from every name in getAllPriorIndexNames before applyAlias
     * attaches it to indexName(), and mappings go in after the index exists.
     */
    public boolean doIndexCreation(long currTime) throws Exception {
        IndicesAdminClient indicesAdmin = client.admin().indices();
        ImmutableSettings.Builder settingsBuilder = this.getSettingsBuilder();

        // create new index
        if (!createIndex(indicesAdmin, settingsBuilder, currTime)) {
            return false;
        }

        // this is how you swap out an alias to a new index (for re-indexing)
        for (String oldIndexName : getAllPriorIndexNames()) {
            // removeAlias logs and swallows its own failures, so one failed removal does not stop
            // the loop.
            removeAlias(getAlias(), oldIndexName);
        }

        // apply alias
        applyAlias();

        // apply type-level
        applyAllMappings();

        // Initial data is loaded only when ReindexUtil reports that no Elasticsearch reindex is
        // pending.
        if (!ReindexUtil.needsESReindex(this)) {
            this.applyInitialData(currTime);
        }

        return true;
    }

    /**
     * Creates only the index for currTime, with no alias or mappings. Returns false if that index
     * already exists, otherwise the create acknowledgement.
     */
    public boolean doCreateInitialTimeBasedIndex(long currTime) throws Exception {
        IndicesAdminClient indicesAdmin = client.admin().indices();

        String indexName = this.getTimeBasedIndex().getIndexName(currTime);

        if (indexExists(indexName)) {
            return false;
        }

        // Created with the settings builder, so shard, replica and analyzer settings from
        // getSettingsBuilder() are applied here.
        return indicesAdmin.prepareCreate(indexName).setSettings(this.getSettingsBuilder()).execute().actionGet().isAcknowledged();
    }


    /**
     * Apply custom analyzers to an index settings builder object
     * @param settingsBuilder
     */
    public final void appendAnalyzers(ImmutableSettings.Builder settingsBuilder) {
        // comma-separated values analyzer
        settingsBuilder.put("index.analysis.analyzer.csv.type", "pattern");
        // Pattern analyzer splitting on commas, e.g. "a,b" yields the tokens a and b.
        settingsBuilder.put("index.analysis.analyzer.csv.pattern", ",");

        settingsBuilder.put("index.analysis.filter.truncate_max.type", "truncate");
        // The settings value is passed as a string, so 16000 becomes "16000".
        settingsBuilder.put("index.analysis.filter.truncate_max.length", Integer.toString(MAX_DRIVEN_ES_FIELD_LENGTH));

        // lowercased, truncated keyword analyzer
        settingsBuilder.put("index.analysis.analyzer.lower_keyword_trunc.type", "custom");
        // Filters run in list order: lowercase first, then truncate to the limit.
        settingsBuilder.putArray("index.analysis.analyzer.lower_keyword_trunc.filter", "lowercase", "truncate_max");
        settingsBuilder.put("index.analysis.analyzer.lower_keyword_trunc.tokenizer", "keyword");

        // truncated keyword analyzer
        settingsBuilder.put("index.analysis.analyzer.keyword_trunc.type", "custom");
        // The keyword tokenizer keeps the whole value as one token. Unlike lower_keyword_trunc,
        // case is preserved.
        settingsBuilder.put("index.analysis.analyzer.keyword_trunc.tokenizer", "keyword");
        settingsBuilder.putArray("index.analysis.analyzer.keyword_trunc.filter", "truncate_max");
    }

    /**
     * Requests mappings for this type on indexName() and treats any entry in the response as the
     * type being present.
     */
    public boolean hasMapping(TypeMapping typeMapping) {
        GetMappingsResponse getMappingsResponse = client.admin().indices().prepareGetMappings(indexName())
                .setTypes(typeMapping.getType()).execute().actionGet();

        return getMappingsResponse.getMappings().size() != 0;
    }

    /**
     * Returns the type-to-mapping map of the first index entry in the response, or null when the
     * response has none; entries for any further indexes are ignored.
     */
    public ImmutableOpenMap<String, MappingMetaData> getMapping(TypeMapping typeMapping) {
        GetMappingsResponse getMappingsResponse = client.admin().indices().prepareGetMappings(indexName())
                .setTypes(typeMapping.getType()).execute().actionGet();

        return getMappingsResponse.getMappings().iterator().hasNext()
                ? getMappingsResponse.getMappings().iterator().next().value : null;
    }

    /**
     * Apply all mapping types for a TypeMapping object, for flat fields, multi fields, nested fields and dynamic templates
     * @param typeMapping
     * @return true if every mapping was acknowledged
     * @throws Exception
     */
    public final boolean applyMapping(TypeMapping typeMapping) throws Exception {
        // Sends up to four put-mapping requests in turn: flat fields always, then multi-field,
        // nested and dynamic-template mappings only when the type has any. A later request still
        // runs if an earlier one was not acknowledged, and the result is true only when every
        // request sent was acknowledged.
        DrivenLogger.LOG.info("creating per-type field mappings for: {}", typeMapping.getType());

        XContentBuilder contentBuilder = ESDataFormatConverter.toFlatFieldContentBuilder(typeMapping, drivenMapper);
        boolean mappingSuccess = runMappingQuery(typeMapping, contentBuilder);

        boolean multiFiledMappingSuccess = true;
        if (typeMapping.getMultifieldMappings().size() > 0) {
            contentBuilder = ESDataFormatConverter.toHierarchicalFieldContentBuilder(typeMapping,
                    HierarchicalFieldMapping.Hierarchy.MULTIFIELD);
            multiFiledMappingSuccess = runMappingQuery(typeMapping, contentBuilder);
        }

        boolean nestedMappingSuccess = true;
        if (typeMapping.getNestedFieldMappings().size() > 0) {
            contentBuilder = ESDataFormatConverter.toHierarchicalFieldContentBuilder(typeMapping,
                    HierarchicalFieldMapping.Hierarchy.NESTED);
            nestedMappingSuccess = runMappingQuery(typeMapping, contentBuilder);
        }

        boolean dynamicTemplateSuccess = true;
        if (typeMapping.getTemplateMappings().size() > 0) {
            contentBuilder = ESDataFormatConverter.toDynamicTemplateContentBuilder(typeMapping);
            dynamicTemplateSuccess = runMappingQuery(typeMapping, contentBuilder);
        }

        return mappingSuccess && nestedMappingSuccess && multiFiledMappingSuccess && dynamicTemplateSuccess;
    }

    protected boolean runMappingQuery(TypeMapping typeMapping, XContentBuilder contentBuilder) {
        IndicesAdminClient indicesAdmin = client.admin().indices();

        // setIgnoreConflicts(true) asks Elasticsearch to apply the mapping even where it conflicts
        // with existing field definitions. The call blocks until the response arrives.
        PutMappingResponse putMappingResponse = indicesAdmin.preparePutMapping(indexName())
                .setType(typeMapping.getType())
                .setIgnoreConflicts(true)
                .setSource(contentBuilder)
                .execute().actionGet();

        return putMappingResponse.isAcknowledged();
    }

    /**
     * If a type-level is missing from an index, this will apply it
     * @param indexStatusManager
     */
    public void updateMissingMappings(IndexStatusManager indexStatusManager) throws Exception {
        // A MappingUpdated message carrying this host's name is stored only when at least one type
        // was added.
        boolean mappingsUpdated = applyMissingMappings();

        if (mappingsUpdated) {
            indexStatusManager.setUpdateMessage(this, new MappingUpdated(HostUtil.getHostNameOrUnknown()));
        }
    }

    /**
     * Applies the full mapping for each type that hasMapping reports absent. The result of
     * applyMapping is ignored, so true means a mapping was sent, not that it was acknowledged.
     */
    public final boolean applyMissingMappings() throws Exception {
        boolean mappingAltered = false;

        for (TypeMapping curTypeMapping : drivenMapper.getTypeMappings()) {
            if (!hasMapping(curTypeMapping)) {
                applyMapping(curTypeMapping);

                mappingAltered = true;
            }
        }

        return mappingAltered;
    }

    public void updateAllMappings(IndexStatusManager indexStatusManager) throws Exception {
        // Same pattern as updateMissingMappings, but covers existing types too.
        boolean mappingsUpdated = updateAllMappings();

        if (mappingsUpdated) {
            indexStatusManager.setUpdateMessage(this, new MappingUpdated(HostUtil.getHostNameOrUnknown()));
        }
    }

    public final boolean updateAllMappings() throws Exception {
        boolean mappingAltered = false;

        // A type with an existing mapping gets only the delta against it, and is skipped when the
        // delta is empty. A type with no existing mapping gets its full mapping. Returns true when
        // any mapping was sent.
        for (TypeMapping curTypeMapping : drivenMapper.getTypeMappings()) {
            ImmutableOpenMap<String, MappingMetaData> mapping = getMapping(curTypeMapping);

            if (mapping != null && !mapping.isEmpty()) {
                // The source of the first type entry in the map is taken as the existing
                // definition.
                Map<String, Object> existingSource = mapping.iterator().next().value.getSourceAsMap();

                TypeMapping deltaTypeMapping = TypeMappingUtils.getDeltaTypeMapping(curTypeMapping, existingSource);

                if (TypeMappingUtils.isEmptyMapping(deltaTypeMapping)) {
                    continue;
                }

                curTypeMapping = deltaTypeMapping;
            }

            applyMapping(curTypeMapping);
            mappingAltered = true;
        }

        return mappingAltered;
    }


    /**
     * Apply all mappings for all type mappings associated with this index client
     */
    public final void applyAllMappings() {
        // An exception for one type is logged and the loop moves to the next. The warning also
        // fires in that case, because mappingApplied stays false.
        for (TypeMapping curTypeMapping : getTypeMappings()) {
            boolean mappingApplied = false;
            try {
                mappingApplied = applyMapping(curTypeMapping);
            } catch (Exception e) {
                DrivenLogger.LOG.error("elasticsearch creation of type-level {} failed", curTypeMapping.getType(), e);
            }

            if (!mappingApplied) {
                DrivenLogger.LOG.warn("elasticsearch creation of type-level {} not successful", curTypeMapping.getType());
            }
        }
    }

    /**
     * Return a list of type mappings associated with this specific index
     * @return type mapping list
     */
    public Collection<TypeMapping> getTypeMappings() {
        // Overridable, and only applyAllMappings reads through it. applyMissingMappings,
        // updateAllMappings and getAllMappings read drivenMapper directly, so an override changes
        // only the full-apply path.
        return drivenMapper.getTypeMappings();
    }

    public final Set<TypeMapping> getDefinedTypeMappings() {
        return drivenMapper.getTypeMappings();
    }

    public final void deleteMappings() {
        // Deletes each type mapping by name from indexName(), one blocking request per type.
        for (String curMappingName : drivenMapper.getTypeMappingNames()) {
           deleteMapping(curMappingName);
        }
    }

    public final void deleteMapping(String mappingName) {
        IndicesAdminClient indicesAdmin = client.admin().indices();

        new DeleteMappingRequestBuilder(indicesAdmin)
                .setIndices(indexName())
                .setType(mappingName).execute().actionGet();
    }


    /**
     * Does this index client need to do a data transformation step
     */
    public final boolean hasDataTransformationStep() {
        // The default getDataTransformationStepNames returns an empty array, so this is true only
        // when a subclass overrides it.
        return this.getDataTransformationStepNames().length > 0;
    }
    public String[] getDataTransformationStepNames() {
        return new String[0];
    }

    public abstract boolean hasDataTransformationCompleteMessage();


    /**
     * Index data that comes out of the box (if any) must be defined in this method.
     * @throws Exception
     */
    public void applyInitialData(long currTime) throws Exception {
        // do nothing
    }

    public final void applyAlias() {
        // Attaches the alias to indexName(). The acknowledgement from addAlias is dropped here.
        addAlias(getAlias());
    }

    /**
     * How many number of replicas does this index client utilize?
     */
    public int getIndexNumReplicas() {
        return getTimeBasedIndex().getNumberOfReplicas();
    }

    /**
     * How many number of shards does this index client utilize?
     */
    public int getIndexNumShards() {
        return getTimeBasedIndex().getNumberOfShards();
    }

    public TimeBasedIndex getTimeBasedIndex() {
        // Looked up through the index manager on each call, so shard, replica and name settings
        // follow the manager's map.
        return getIndexManager().getTimeBasedIndex(this.indexType);
    }

    public boolean indexExists() {
        return indexExists(indexName());
    }

    public boolean indexExists(String indexName) {
        IndicesAdminClient indicesAdmin = client.admin().indices();
        // Blocking existence check for any index name, not only this client's.
        return indicesAdmin.prepareExists(indexName).execute().actionGet().isExists();
    }

    @Override
    public String toString() {
        return String.format("%s [ %s -> %s ]", client, indexName(), getAlias());
    }


    /**
     * Return a list of all ES index names (one or more) that this class utilizes
     */
    public abstract String[] getAllPriorIndexNames();


    public boolean addAlias(String alias) {
        IndicesAliasesResponse response = client.admin().indices().prepareAliases()
                .addAlias(indexName(), alias)
                .execute().actionGet();

        return response.isAcknowledged();
    }

    /**
     * Remove an alias from an index NAME, this is different from the above
     * @param alias
     * @param index
     */
    public void removeAlias(String alias, String index) {
        // Removes the alias only when the index exists and the alias currently points at it. The
        // removal acknowledgement is ignored, and any exception is logged rather than thrown.
        DrivenLogger.LOG.info("removing alias of {} to {}", alias, index);

        try {
            if (indexExists(index)) {
                AliasesExistResponse response = client.admin().indices().prepareAliasesExist(alias)
                        .addIndices(index)
                        .execute().actionGet();

                if (response.exists()) {
                    client.admin().indices().prepareAliases()
                            .removeAlias(index, alias)
                            .execute().actionGet().isAcknowledged();
                }
            } else {
                DrivenLogger.LOG.info("alias of {} to {} does not need to be removed", alias, index);
            }
        } catch (Exception e) {
            DrivenLogger.LOG.error("removal of alias of {} to {} failed", alias, index, e);
        }
    }

    protected boolean createIndex(IndicesAdminClient indicesAdmin, ImmutableSettings.Builder settingsBuilder, long currentTime) {
        // The index name is derived from currentTime by the time-based index for this client's
        // type.
        String indexName = indexManager.getTimeBasedIndex(this.indexType).getIndexName(currentTime);

        DrivenLogger.LOG.info("will create index: {}", indexName);

        return indicesAdmin.prepareCreate(indexName)
                .setSettings(settingsBuilder)
                .execute().actionGet().isAcknowledged();
    }

    /**
     * Searches for DrivenReindexMessage documents whose messageType equals the class's simple
     * name, e.g. MappingUpdated.class matches "MappingUpdated". The fixed routing value sends the
     * search only to the shard that value selects, so messages must be indexed with the same
     * routing to be found.
     */
    public boolean hasReindexStatusMessage(Class clazz) {
        BoolQueryBuilder bqb = QueryBuilders.boolQuery();
        bqb.must(QueryBuilders.termQuery("_type", "DrivenReindexMessage"));
        bqb.must(QueryBuilders.termQuery("messageType", clazz.getSimpleName()));

        SearchRequestBuilder searchRequestBuilder = getClient().prepareSearch(indexName())
                .addFields("_source")
                .setRouting("DrivenReindexMessage")
                .setQuery(bqb);
        SearchResponse searchResponse = searchRequestBuilder.execute().actionGet();

        // True when at least one matching message exists.
        return searchResponse.getHits().getTotalHits() != 0;
    }

    @Override
    public final Client getClient() {
        return this.client;
    }

    public final String getAlias() {
        return indexAlias();
    }

    @Deprecated
    public String indexName() {
        // Name without a time argument; most methods in this class address the index through it.
        return this.getTimeBasedIndex().getIndexName();
    }

    public static Iterable<IndexClient> getKnownIndexClients() {
        // Read-only view backed by the live set, so it reflects clients registered later.
        return Collections.unmodifiableSet(knownIndexClients);
    }

    @Override
    public Client get() {
        return this.client;
    }


    /**
     * Build the content builders of every mapping for each type mapping of this client
     * @throws Exception
     */
    public Map<TypeMapping, List<XContentBuilder>> getAllMappings() throws Exception {
        // Builds the same content builders as applyMapping, in the same order, without sending
        // them. Each list starts with the flat-field builder and holds one to four entries.
        Map<TypeMapping, List<XContentBuilder>> allMappings = new HashMap<>();
        for (TypeMapping typeMapping : drivenMapper.getTypeMappings()) {

            List<XContentBuilder> xContentBuilders = new ArrayList<>();
            XContentBuilder contentBuilder = ESDataFormatConverter.toFlatFieldContentBuilder(typeMapping, drivenMapper);
            xContentBuilders.add(contentBuilder);

            if (typeMapping.getMultifieldMappings().size() > 0) {
                contentBuilder = ESDataFormatConverter.toHierarchicalFieldContentBuilder(typeMapping,
                        HierarchicalFieldMapping.Hierarchy.MULTIFIELD);
                xContentBuilders.add(contentBuilder);
            }

            if (typeMapping.getNestedFieldMappings().size() > 0) {
                contentBuilder = ESDataFormatConverter.toHierarchicalFieldContentBuilder(typeMapping,
                        HierarchicalFieldMapping.Hierarchy.NESTED);
                xContentBuilders.add(contentBuilder);
            }

            if (typeMapping.getTemplateMappings().size() > 0) {
                contentBuilder = ESDataFormatConverter.toDynamicTemplateContentBuilder(typeMapping);
                xContentBuilders.add(contentBuilder);
            }

            allMappings.put(typeMapping, xContentBuilders);
        }

        return allMappings;
    }

    public TimeBasedIndex.IndexType getIndexType() {
        return this.indexType;
    }
}
