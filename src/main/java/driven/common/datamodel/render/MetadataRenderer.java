/*
 * Reports which mapped document fields are populated, and how often, for either every visible app
 * or the flows of one app. doExecute turns prefixed request parameters into scope query
 * parameters. createPropertiesMissingAggs reads the index mapping for the chosen type, and
 * buildAggregations gives each leaf property a missing-value aggregation named by its hex-encoded
 * path. The query runs once with all aggregations. handleMetadataValues then decodes the names
 * back into field paths and turns missing counts into frequencies with a category, display name
 * and group.
 */
package driven.common.datamodel.render;

import driven.DrivenException;
import driven.common.datamodel.render.metadata.Category;
import driven.common.datamodel.render.metadata.HardcodedFieldsMetadata;
import driven.common.es.client.core.ESScopeClient;
import driven.common.es.query.ScopeQuery;
import driven.common.es.query.scope.ScopeQueryParameters;
import driven.common.es.response.query.QueryResult;
import driven.common.util.MultivaluedHashMap;
import driven.management.meta.ProcessType;
import driven.management.meta.ScopeTarget;
import driven.management.schema.ProcessSchema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.missing.MissingBuilder;
import org.elasticsearch.search.aggregations.bucket.nested.NestedBuilder;

public class MetadataRenderer extends Renderer {

    protected MetadataRenderer(RenderContext context, MultivaluedMap<String, String> params) {
        super(context, params);
    }

    @Override
    protected Map<String, Object> doExecute(ESScopeClient client) {
        // "all_apps" builds app parameters from "app."-prefixed params, and "app" builds flow
        // parameters under the given appId. Any other value reaches the aggregation step with no
        // query parameters and no type.
        String view = params.getFirst("view");
        ScopeQueryParameters queryParams = null;
        Map<String, Object> finalResults = new HashMap<>();

        // These writes and the removal of sort change the renderer's own params before they are
        // copied, so the copied query carries a limit of 0 and no sort.
        params.putSingle("app.limit", "0");
        params.putSingle("flows.limit", "0");
        params.remove("sort");

        String type = null;

        if (view == null)
            return finalResults;

        if (view.equals("all_apps")) {

            // Entity filters come only from the team selection below, so a caller-supplied
            // app.entity is rejected.
            if (params.containsKey("app.entity"))
                throw new DrivenException("invalid query - entity cannot be specified from api");

            List<Map<String, Object>> filterTeamEntries = new ArrayList<>();
            List<String> entities = new ArrayList<>();
            List<String> excludeEntities = new ArrayList<>();

            // processTeamSelection fills the entity include and exclude lists; a false result ends
            // with empty results.
            if (!processTeamSelection(client, entities, excludeEntities,
                    filterTeamEntries))
                return finalResults;

            MultivaluedMap<String, String> appParams = new MultivaluedHashMap<>();
            // Prefixed keys are copied with the prefix stripped, e.g. "app.since" becomes "since";
            // unprefixed keys are ignored.
            for (Map.Entry<String, List<String>> entry : params.entrySet()) {

                if (entry.getKey().startsWith("app."))
                    appParams.put(entry.getKey()
                            .substring("app.".length()), entry.getValue());

            }

            // put replaces any copied entity lists with those from the team selection.
            appParams.put("entity", entities);
            appParams.put("not-entity", excludeEntities);

            String[] textSearchErrors = handleAppTextSearch(ProcessType.app,
                    appParams);
            if (textSearchErrors != null) {
                finalResults.put("textSearchErrors", textSearchErrors);
                return finalResults;
            }

            // A non-blank since or till is handled by handleAppDateRange; otherwise the parameters
            // are used as they are.
            if (StringUtils.isNotBlank(appParams.getFirst("since"))
                    || StringUtils.isNotBlank(appParams
                    .getFirst("till")))
                queryParams = handleAppDateRange(appParams);
            else {
                queryParams = new ScopeQueryParameters(appParams);
            }

            type = ProcessType.app.name();

        } else if (view.equals("app")) {
            String appId = params.getFirst("appId");

            if (appId == null)
                throw new DrivenException(
                        "Single app renderer requires 'appId' parameter");

            context.setAppId(appId);

            MultivaluedMap<String, String> flowsParams = new MultivaluedHashMap<>();

            for (Map.Entry<String, List<String>> entry : params.entrySet()) {

                if (entry.getKey().startsWith("flows."))
                    flowsParams.put(entry.getKey().substring("flows.".length()),
                            entry.getValue());
            }

            // parent-id and parent-type scope the flow query to the app, on top of the copied
            // "flows." params.
            flowsParams.add("parent-id", appId);
            flowsParams.add(ScopeTarget.TYPE.toString(),
                    ProcessType.flow.toString());
            flowsParams
                    .add("parent-type", ProcessType.app.toString());

            String[] textSearchErrors = handleAppTextSearch(
                    ProcessType.flow, flowsParams);
            if (textSearchErrors != null) {
                finalResults.put("textSearchErrors", textSearchErrors);
                return finalResults;
            }

            queryParams = new ScopeQueryParameters(flowsParams);

            type = ProcessType.flow.name();
        }

        // counters_only wins over skip_counters. TRUE keeps only counters fields, FALSE drops
        // them, and null keeps everything.
        Boolean countersMetadata = params.containsKey("counters_only") ? Boolean.TRUE : params.containsKey("skip_counters") ? Boolean.FALSE : null;

        Map<String, AbstractAggregationBuilder> metadataFieldsAggs = createPropertiesMissingAggs(type, client, countersMetadata);
        Map<String, QueryResult> resultsMap = ScopeQuery.executeListQueryFromQueryParamsWithAggregates(client, queryParams, metadataFieldsAggs);
        finalResults.put("metadataFieldsValues", handleMetadataValues(resultsMap));
        return finalResults;
    }

    /**
     * Returns aggregations keyed by full field path. If reading the mapping throws an IOException,
     * the stack trace is printed and whatever was built, possibly nothing, is returned.
     */
    protected Map<String, AbstractAggregationBuilder> createPropertiesMissingAggs(String type, ESScopeClient client, Boolean countersMetadata) {
        Map<String, AbstractAggregationBuilder> filterFieldAggs = new HashMap<>();

        try {
            Map<String, Object> mapping = getMapping(type, client);
            Map<String, Object> props = (Map<String, Object>) mapping.get("properties");

            // remove counter count aggregations
            props.remove(ProcessSchema.Process.countersCounts);
            // For counters_only, every other top-level property is dropped and counters is put
            // back if present, so a mapping without counters yields no aggregations.
            if (Boolean.TRUE.equals(countersMetadata)) {
                Object counters = props.get(ProcessSchema.Process.counters);
                props.clear();
                if (counters != null)
                    props.put(ProcessSchema.Process.counters, counters);
            } else if (Boolean.FALSE.equals(countersMetadata)) {
                props.remove(ProcessSchema.Process.counters);
            }

            buildAggregations(props, "", filterFieldAggs, null);
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        return filterFieldAggs;
    }

    /**
     * Compared against the full dotted path, so only these top-level names are skipped, not
     * same-named fields deeper down.
     */
    Set<String> exclude = new HashSet<>(Arrays.asList("graph", "sources", "sinks"));

    /**
     * Recurses through mapping properties, extending the path with each key and a dot; e.g.
     * counters, then g, then c gives leaf path "counters.g.c". A leaf gets a missing aggregation
     * on its full path. Objects mapped as nested get a nested aggregation, and the leaves directly
     * beneath attach to it instead of the top-level map.
     */
    private void buildAggregations(Map<String, Object> map, String path, Map<String, AbstractAggregationBuilder> filterFieldAggs, NestedBuilder nestedParent) {

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String currentPath = path + entry.getKey();

            if (exclude.contains(currentPath))
                continue;

            if (((Map) entry.getValue()).containsKey("properties")) {
                NestedBuilder nested = null;
                // The nested aggregation's path is the entry key alone, not the full dotted path.
                // It goes in the top-level map when there is no enclosing nested builder, and
                // becomes a sub-aggregation otherwise.
                if ("nested".equals(((Map) entry.getValue()).get("type"))) {
                    nested = AggregationBuilders.nested(encodeStringToHex(entry.getKey()))
                            .path(entry.getKey());
                    if (nestedParent == null) {
                        filterFieldAggs.put(currentPath, nested);

                    } else {
                        nestedParent.subAggregation(nested);
                    }
                }
                currentPath = currentPath + ".";
                // nested stays null for a plain object, so that object's children are added at top
                // level even when it sits inside a nested parent.
                buildAggregations((Map<String, Object>) ((Map) entry.getValue()).get("properties"), currentPath, filterFieldAggs, nested);
            } else {
                MissingBuilder missing = AggregationBuilders.missing(encodeStringToHex(currentPath))
                        .field(currentPath);
                if (nestedParent != null) {
                    nestedParent.subAggregation(missing);
                } else {
                    filterFieldAggs.put(currentPath, missing);
                }
            }
        }
    }

    /**
     * Expects the base query's result under "*DEFAULT_RESULT*". Each other key must be a
     * hex-encoded aggregation name whose own entry holds the "count" of documents missing that
     * field.
     */
    protected Object handleMetadataValues(Map<String, QueryResult> resultsMap) {
        if (resultsMap == null) return null;
        List<Map<String, Object>> result = new ArrayList<>();
        Long total = resultsMap.get("*DEFAULT_RESULT*").getTotalSize();
        for (String key : resultsMap.keySet()) {
            if (!"*DEFAULT_RESULT*".equals(key)) {
                Object cnt = ((Map) resultsMap.get(key).get(key)).get("count");
                // A missing count equal to the total means no document has the field. Long.equals
                // matches only another Long, so the count must be a Long for the skip to happen.
                if (cnt.equals(total)) continue; // skip zero occurrences
                try {
                    // Names that fail to decode are skipped rather than failing the whole list.
                    key = decodeHexToString(key);
                } catch (Exception e) {
                    continue; // skip keys that cannot be decoded
                }
                Map<String, Object> fieldEntry = new HashMap<>();
                String category = Category.Common.name();
                String displayName, groupName = null;
                // Undotted names are looked up in HardcodedFieldsMetadata for category and display
                // name. Without an entry they fall back to the name itself, in Common.
                if (!key.contains(".")) {
                    Map<String, String> fieldMetadata = HardcodedFieldsMetadata.fieldsMap.get(key);
                    if (fieldMetadata != null) {
                        category = fieldMetadata.get("category");
                        displayName = fieldMetadata.get("displayName");
                    } else {
                        displayName = key;
                    }
                } else {
                    // For a dotted name, the display name is the last segment. Under counters, the
                    // segments between the first and last dot become the group, e.g.
                    // "counters.grp.sub.c" gives group "grp.sub" and display name "c". domainTags
                    // fields go to Tags; other dotted names stay in Common with no group.
                    String topLevel = key.substring(0, key.indexOf("."));
                    String leaf = key.substring(key.lastIndexOf(".") + 1, key.length());
                    if ("counters".equals(topLevel)) {
                        category = Category.Counters.name();
                        groupName = key.substring(key.indexOf(".") + 1, key.lastIndexOf("."));
                    } else if ("domainTags".equals(topLevel)) {
                        category = Category.Tags.name();
                    }
                    displayName = leaf;
                }

                fieldEntry.put("fieldName", key);
                // Frequency counts documents that have the field: a total of 100 and a missing
                // count of 30 give 70.
                fieldEntry.put("frequency", total - (Long) cnt);
                fieldEntry.put("category", category);
                fieldEntry.put("displayName", displayName);
                fieldEntry.put("groupName", groupName);
                result.add(fieldEntry);
            }
        }
        return result;
    }
}
