/*
 * Wraps one Elasticsearch index and its alias, with subclasses supplying the config name, the
 * prior index names and the reindex-message behaviour. doIndexCreation runs setup in a fixed
 * order: it puts shard, replica and analyzer settings into one builder, creates the index,
 * detaches the alias from every prior index and attaches it here, puts each type mapping from the
 * DrivenMapper, and loads initial data only when no ES reindex is needed. Later calls can add
 * mappings for missing types or patch existing types with deltas, and either path can record a
 * MappingUpdated message through an IndexStatusManager. Every constructed instance is appended to
 * one shared list.
 */
package driven.common.es.index;

import driven.common.es.client.ESClient;
import driven.common.es.mapping.DrivenMapper;
import driven.common.es.mapping.ESDataFormatConverter;
import driven.common.es.mapping.HierarchicalFieldMapping;
import driven.common.es.mapping.TypeMapping;
import driven.common.es.mapping.TypeMappingUtils;
import driven.common.es.status.IndexStatusManager;
import driven.common.es.status.reindex.MappingUpdated;
import driven.common.reindex.ReindexUtil;
import driven.common.util.HostUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.action.admin.indices.alias.IndicesAliasesResponse;
import org.elasticsearch.action.admin.indices.alias.exists.AliasesExistRequestBuilder;
import org.elasticsearch.action.admin.indices.alias.exists.AliasesExistResponse;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.admin.indices.mapping.delete.DeleteMappingRequestBuilder;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsRequestBuilder;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.IndicesAdminClient;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.hppc.cursors.ObjectObjectCursor;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles ES-related functionality (mappings, index settings, host interaction, etc)
 *
 */
public abstract class Index extends ESClient {

    final static Logger LOG = LoggerFactory.getLogger(Index.class);


    /**
     * Token length, in characters, at which the truncate_max filter cuts values; appendAnalyzers
     * passes it to the settings as a string.
     */
    static final int MAX_DRIVEN_ES_FIELD_LENGTH = 16000;
    /**
     * Shards and replicas stay 0 unless their setters run before doIndexCreation, which sends both
     * as index settings.
     */
    private int indexNumShards;
    private int indexNumReplicas;
    protected final DrivenMapper drivenMapper;
    private final String indexName;
    /**
     * Shared by all subclasses; the constructor adds each instance and nothing here removes one.
     * synchronizedList guards single calls, but callers iterating getKnownIndexes must lock the
     * list themselves.
     */
    protected static List<Index> knownIndexes = Collections.synchronizedList(new ArrayList<Index>());

    public Index(String indexName, String indexAlias, Client client, DrivenMapper drivenMapper) {
        super(indexAlias, client);
        this.indexName = indexName;
        this.drivenMapper = drivenMapper;
        this.knownIndexes.add(this);
    }

    public abstract String getConfigName();

    /**
     * Returns false without touching aliases or mappings when creation is not acknowledged; an
     * exception from createIndex, for example when the index already exists, propagates to the
     * caller.
     */
    public boolean doIndexCreation() throws Exception {

        IndicesAdminClient indicesAdmin = client.admin().indices();

        ImmutableSettings.Builder settingsBuilder = ImmutableSettings.settingsBuilder();

        settingsBuilder.put("index.number_of_shards", getIndexNumShards());
        settingsBuilder.put("index.number_of_replicas", getIndexNumReplicas());
        LOG.info("using num shards: {}, num replicas: {}", getIndexNumShards(), getIndexNumReplicas());

        appendAnalyzers(settingsBuilder);

        boolean result = createIndex(indicesAdmin, settingsBuilder);

        if (!result) {
            return false;
        }

        // remove the alias from any old indexes
        for (String oldIndexName : getAllPriorIndexNames()) {
            // removeAlias logs and swallows its own failures, so one broken prior index does not
            // stop the loop or the creation.
            removeAlias(getAlias(), oldIndexName);
        }

        // The alias is removed before it is added, so between the two steps it resolves to no
        // index rather than to two.
        applyAlias();

        // applyAllMappings logs per-type failures instead of throwing, so creation still returns
        // true when a mapping was rejected.
        applyAllMappings();

        if (!ReindexUtil.needsESReindex(this)) {
            // for reindexing, assume previous data exists
            applyInitialData();
        }
        return true;
    }

    /**
     * Registers the csv, truncating keyword and lowercase truncating keyword analyzers.
     *
     * @param settingsBuilder
     */

    public final void appendAnalyzers(ImmutableSettings.Builder settingsBuilder) {

        // csv is a pattern analyzer that splits text into tokens at each comma.
        settingsBuilder.put("index.analysis.analyzer.csv.type", "pattern");
        settingsBuilder.put("index.analysis.analyzer.csv.pattern", ",");

        settingsBuilder.put("index.analysis.filter.truncate_max.type", "truncate");
        settingsBuilder.put("index.analysis.filter.truncate_max.length", Integer.toString(MAX_DRIVEN_ES_FIELD_LENGTH));

        // Keeps the whole value as one keyword token, lowercases it, then cuts it to
        // MAX_DRIVEN_ES_FIELD_LENGTH characters; keyword_trunc below does the same without
        // lowercasing.
        settingsBuilder.put("index.analysis.analyzer.lower_keyword_trunc.type", "custom");
        settingsBuilder.putArray("index.analysis.analyzer.lower_keyword_trunc.filter", "lowercase", "truncate_max");
        settingsBuilder.put("index.analysis.analyzer.lower_keyword_trunc.tokenizer", "keyword");

        settingsBuilder.put("index.analysis.analyzer.keyword_trunc.type", "custom");
        settingsBuilder.put("index.analysis.analyzer.keyword_trunc.tokenizer", "keyword");
        settingsBuilder.putArray("index.analysis.analyzer.keyword_trunc.filter", "truncate_max");

    }

    /**
     * The response is keyed by index name and holds an entry only when this type has a mapping, so
     * any non-empty result means the type is already mapped.
     */
    public boolean hasMapping(TypeMapping typeMapping) {
        GetMappingsResponse getMappingsResponse =
                client.admin().indices().prepareGetMappings(indexName())
                        .setTypes(typeMapping.getType()).execute().actionGet();
        return getMappingsResponse.getMappings().size() != 0; // would be 1 if exists
    }

    /**
     * Returns the type-to-metadata map of the first index in the response, or null when the index
     * reports no mapping for this type.
     */
    public ImmutableOpenMap<String, MappingMetaData> getMapping(TypeMapping typeMapping) {
        GetMappingsResponse getMappingsResponse =
                client.admin().indices().prepareGetMappings(indexName())
                        .setTypes(typeMapping.getType()).execute().actionGet();
        return getMappingsResponse.getMappings().iterator().hasNext()
                ? getMappingsResponse.getMappings().iterator().next().value
                : null;
    }


    /**
     * Sends up to four put-mapping requests in order (flat fields, multifields, nested fields,
     * dynamic templates), skipping each of the last three when its collection is empty. A request
     * that is not acknowledged does not stop the later ones; the result is true only when every
     * request sent was acknowledged. Converter exceptions propagate.
     */
    public final boolean applyMapping(TypeMapping typeMapping) throws Exception {
        XContentBuilder xContentBuilder;

        LOG.info("creating per-type field mappings for: {}", typeMapping.getType());
        xContentBuilder = ESDataFormatConverter.toFlatFieldContentBuilder(typeMapping, drivenMapper);
        boolean mappingSuccess = runMappingQuery(typeMapping, xContentBuilder);

        boolean multiFiledMappingSuccess = true;
        if (typeMapping.getMultifieldMappings().size() > 0) {
            xContentBuilder = ESDataFormatConverter.toHierarchicalFieldContentBuilder(
                    typeMapping,
                    HierarchicalFieldMapping.Hierarchy.MULTIFIELD);
            multiFiledMappingSuccess = runMappingQuery(typeMapping, xContentBuilder);
        }

        boolean nestedMappingSuccess = true;
        if (typeMapping.getNestedFieldMappings().size() > 0) {
            xContentBuilder = ESDataFormatConverter.toHierarchicalFieldContentBuilder(
                    typeMapping,
                    HierarchicalFieldMapping.Hierarchy.NESTED);
            nestedMappingSuccess = runMappingQuery(typeMapping, xContentBuilder);
        }

        boolean dynamicTemplateSuccess = true;
        if (typeMapping.getTemplateMappings().size() > 0) {
            xContentBuilder = ESDataFormatConverter.toDynamicTemplateContentBuilder(typeMapping);
            dynamicTemplateSuccess = runMappingQuery(typeMapping, xContentBuilder);
        }

        return (mappingSuccess && nestedMappingSuccess && multiFiledMappingSuccess && dynamicTemplateSuccess);
    }

    protected boolean runMappingQuery(TypeMapping typeMapping, XContentBuilder xContentBuilder) {
        // setIgnoreConflicts(true) makes ES accept the request even when a field clashes with an
        // existing definition; the clashing field keeps its old definition, and the method returns
        // only the acknowledgement flag.
        return client.admin().indices().preparePutMapping(indexName())
                    .setType(typeMapping.getType())
                    .setIgnoreConflicts(true)
                    .setSource(xContentBuilder).execute().actionGet().isAcknowledged();
    }

    /**
     * WARNING: won't alter the mapping if previous one would cause an error.
     * Use updateAllMappings in those cases.
     *
     * Other cases: nested field in mapping, field definition in mapping but not on objects
     *
     * @param indexStatusManager
     * @throws Exception
     */

    public void updateMissingMappings(IndexStatusManager indexStatusManager) throws Exception {
        // A status message is written only when at least one type got a mapping it did not have.
        boolean mappingsUpdated = applyMissingMappings();
        if (mappingsUpdated) {
            indexStatusManager.setUpdateMessage(this, new MappingUpdated(HostUtil.getHostname()));
        }
    }

    /**
     * WARNING: won't alter the mapping if previous one would cause an error.
     *
     * Other cases: nested field in mapping, field definition in mapping but not on objects
     *
     * @throws Exception
     */

    public final boolean applyMissingMappings() throws Exception {
        // A type that already has any mapping is skipped whole, so new fields on an existing type
        // are not added here. mappingAltered becomes true even when applyMapping reports failure.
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
        boolean mappingsUpdated = updateAllMappings();
        if (mappingsUpdated) {
            indexStatusManager.setUpdateMessage(this, new MappingUpdated(HostUtil.getHostname()));
        }
    }

    /**
     * Used in cases where existing data may no longer be correct
     *
     * @throws Exception
     */

    public final boolean updateAllMappings() throws Exception {
        // For each type, an existing stored mapping is compared with the defined one and only the
        // difference is put; a type with no stored mapping gets its full definition. A type whose
        // difference is empty is skipped and does not count as altered.
        boolean mappingAltered = false;

        for (TypeMapping curTypeMapping : drivenMapper.getTypeMappings()) {

            ImmutableOpenMap<String, MappingMetaData> mapping = getMapping(curTypeMapping);

            if (mapping != null && !mapping.isEmpty()) {
                // The inner map holds only the requested type, so its first entry is that type's
                // stored mapping, read as a nested map for the delta comparison.
                Map<String, Object> map = mapping.iterator().next().value.getSourceAsMap();
                TypeMapping delta = TypeMappingUtils.getDeltaTypeMapping(curTypeMapping, map);
                if (!TypeMappingUtils.isEmptyMapping(delta)) {
                    // Only set the deltas to the entries with nulls (keep existing definitions intact)
                    curTypeMapping = delta;
                } else {
                    continue;
                }
            }

            applyMapping(curTypeMapping);
            mappingAltered = true;
        }

        return mappingAltered;
    }

    public final void applyAllMappings() {
        for (TypeMapping curTypeMapping : drivenMapper.getTypeMappings()) {
            boolean mappingApplied = false;
            // Each type is tried on its own so one failing type does not block the rest; after an
            // exception mappingApplied stays false, so the warning below is logged as well as the
            // error.
            try {
                mappingApplied = applyMapping(curTypeMapping);
            } catch (Exception exception) {
                LOG.error("elasticsearch creation of type-level {} failed", curTypeMapping.getType(), exception);
            }
            if (!mappingApplied) {
                LOG.warn("elasticsearch creation of type-level {} not successful", curTypeMapping.getType());
            }
        }
    }

    public final Set<TypeMapping> getDefinedTypeMappings() {
        return drivenMapper.getTypeMappings();
    }

    /**
     * Deletes by the type names the mapper defines, always against the concrete index name rather
     * than the alias.
     */
    public final void deleteMappings() {
        for (String curMappingName : drivenMapper.getTypeMappingNames()) {
            deleteMapping(curMappingName);
        }
    }

    public final void deleteMapping(String mappingName) {
        IndicesAdminClient indicesAdmin = client.admin().indices();
        new DeleteMappingRequestBuilder(indicesAdmin)
                .setIndices(indexName())
                .setType(mappingName)
                .execute().actionGet();
    }

    /**
     * True only when a subclass overrides getDataTransformationStepNames to return at least one
     * name; the default empty array gives false.
     */
    public final boolean hasDataTransformationStep() {
        return (getDataTransformationStepNames().length > 0);
    }

    public String[] getDataTransformationStepNames() {
        return new String[] {};
    }

    public abstract boolean hasDataTransformationCompleteMessage();

    /**
     * Hook with an empty default; doIndexCreation calls it only when ReindexUtil reports that no
     * ES reindex is needed.
     */
    public void applyInitialData() throws Exception {
    }

    public final void applyAlias() {
        // The acknowledgement returned by addAlias is discarded here.
        addAlias(getAlias());
    }

    public int getIndexNumReplicas() {
        return indexNumReplicas;
    }

    public int getIndexNumShards() {
        return indexNumShards;
    }

    public void setIndexNumShards(int indexNumShards) {
        this.indexNumShards = indexNumShards;
    }

    public void setIndexNumReplicas(int indexNumReplicas) {
        this.indexNumReplicas = indexNumReplicas;
    }

    /**
     * Checks the concrete index name, not the alias.
     */
    public boolean indexExists() {
        return indexExists(indexName());
    }

    public boolean indexExists(String indexName) {
        IndicesAdminClient indicesAdmin = client.admin().indices();

        IndicesExistsResponse indicesExistsResponse = indicesAdmin.prepareExists(indexName).execute().actionGet();
        return indicesExistsResponse.isExists();
    }

    @Override
    public String toString() {
        return String.format("%s [ %s -> %s ]", client, indexName(), getAlias());
    }

    public abstract String[] getAllPriorIndexNames();

    public boolean addAlias(String alias) {
        return client.admin().indices().prepareAliases().addAlias(indexName(), alias).execute().actionGet().isAcknowledged();
    }

    /**
     * Does nothing when the named index is missing or the alias is not attached to it. Any
     * exception is logged and not rethrown, and the removal's acknowledgement is ignored. The
     * indexName parameter shadows the field.
     */
    public void removeAlias(String alias, String indexName) {
        LOG.info("removing alias of {} to {}", alias, indexName);
        try {
            if (indexExists(indexName)) {
                if (client.admin().indices().prepareAliasesExist(alias).addIndices(indexName).execute().actionGet().exists()) {
                    client.admin().indices().prepareAliases().removeAlias(indexName, alias).execute().actionGet().isAcknowledged();
                }
            } else {
                LOG.info("alias of {} to {} does not need to be removed", alias, indexName);
            }
        } catch (Exception e) {
            LOG.error("removal of alias of {} to {} failed", alias, indexName, e);
        }
    }


    protected boolean createIndex(IndicesAdminClient indicesAdmin, ImmutableSettings.Builder settingsBuilder) {
        LOG.info("will create index: {}", indexName());
        return indicesAdmin.prepareCreate(indexName()).setSettings(settingsBuilder).execute().actionGet().isAcknowledged();
    }


    /**
     * Searches this index for DrivenReindexMessage documents whose messageType equals the class's
     * simple name. For example, passing MappingUpdated.class matches messageType "MappingUpdated".
     * Any hit returns true.
     */
    public boolean hasReindexStatusMessage(Class clazz) {
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
        boolQueryBuilder.must(QueryBuilders.termQuery("_type", "DrivenReindexMessage"));
        boolQueryBuilder.must(QueryBuilders.termQuery("messageType", clazz.getSimpleName()));

        // Routing on "DrivenReindexMessage" limits the search to the shard that value routes to,
        // so a message is found only if it was indexed with the same routing.
        SearchRequestBuilder searchRequestBuilder = getClient().prepareSearch(this.indexName())
                .addFields("_source")
                .setRouting("DrivenReindexMessage")
                .setQuery(boolQueryBuilder);
        SearchResponse searchResponse = searchRequestBuilder.execute().actionGet();
        return (searchResponse.getHits().getTotalHits() != 0);
    }

    @Override
    public final Client getClient() {
        return this.client;
    }

    public final String getAlias() {
        return this.indexAlias;
    }

    public final String indexName() {
        return indexName;
    }

    public static List<Index> getKnownIndexes() {
        return knownIndexes;
    }
}
