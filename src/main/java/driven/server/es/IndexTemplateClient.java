/*
 * Manages Elasticsearch index templates for time-based indices: it looks them up, compares their
 * settings, creates them and deletes them. The index type picks an IndexClient, which supplies the
 * settings and the type mappings a template must carry. createIndexTemplate bundles the settings,
 * the alias and the mappings into a single put-template request. Several mapping fragments for one
 * type are first merged into one map. Each call gets the Elasticsearch client from the provider at
 * the time it runs.
 */
package driven.server.es;

import com.fasterxml.jackson.databind.ObjectMapper;

import driven.common.es.client.ESClientProvider;
import driven.common.es.index.IndexClient;
import driven.common.es.index.TimeBasedIndex;
import driven.common.es.index.cascading.CascadingIndexClient;
import driven.common.es.index.entity.EntityIndexClient;
import driven.common.es.index.slice.SliceIndexClient;
import driven.common.es.mapping.TypeMapping;
import driven.common.util.CollectUtil;
import driven.common.util.logging.DrivenLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.admin.indices.alias.Alias;
import org.elasticsearch.action.admin.indices.template.delete.DeleteIndexTemplateRequest;
import org.elasticsearch.action.admin.indices.template.get.GetIndexTemplatesRequest;
import org.elasticsearch.action.admin.indices.template.get.GetIndexTemplatesResponse;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateRequestBuilder;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateResponse;
import org.elasticsearch.cluster.metadata.IndexTemplateMetaData;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentBuilder;

public class IndexTemplateClient
{

  private static DrivenLogger LOG = DrivenLogger.LOG;

  private ESClientProvider esClientProvider;

  @Inject
  public IndexTemplateClient(ESClientProvider clientProvider)
  {
    this.esClientProvider = clientProvider;
  }

  public boolean templateExists(TimeBasedIndex timeBasedIndex)
  {
    IndexTemplateMetaData indexTemplateMetaData = getIndexTemplateMetaData(timeBasedIndex);
    return (indexTemplateMetaData != null);

  }

  /**
   * Expects the template to exist already. The lookup returns null when no template is found, so
   * check templateExists first. Compares the stored template settings with the settings the index
   * type's client builds now.
   */
  public boolean templateSettingsMatch(TimeBasedIndex timeBasedIndex) {
    IndexClient indexClient = indexClient(timeBasedIndex.getType());
    IndexTemplateMetaData indexTemplateMetaData = getIndexTemplateMetaData(timeBasedIndex);
    Settings requiredSettings = indexClient.getSettingsBuilder().build();
    return indexTemplateMetaData.getSettings().equals(requiredSettings);
  }

  public IndexTemplateMetaData getIndexTemplateMetaData(TimeBasedIndex timeBasedIndex) {
    GetIndexTemplatesRequest getIndexTemplatesRequest = new GetIndexTemplatesRequest(timeBasedIndex.getTemplateName());
    List<IndexTemplateMetaData> templates = esClientProvider.get().admin().indices().
        getTemplates(getIndexTemplatesRequest).actionGet().getIndexTemplates();
    // An empty or null result means no template has this name, and the method reports that as
    // null.
    if (templates != null && !templates.isEmpty())
    {
      // Name clashes are only logged. The first template returned is used either way.
      if (templates.size() > 1) {
        LOG.error("found multiple templates for template name {}", timeBasedIndex.getTemplateName());
      }
      return templates.get(0);
    }
    else
    {
      return null;
    }
  }

  public boolean createIndexTemplate(TimeBasedIndex timeBasedIndex) throws Exception
  {
    // An existing template counts as success even if its settings differ. Use
    // templateSettingsMatch to detect that case.
    if (templateExists(timeBasedIndex)) {
      return true;
    }

    IndexClient indexClient = indexClient(timeBasedIndex.getType());
    // setCreate(true) makes Elasticsearch refuse the put if a template with this name appeared
    // after the existence check, so an existing one is never overwritten.
    PutIndexTemplateRequestBuilder putIndexTemplateRequestBuilder = esClientProvider.get().admin().indices().preparePutTemplate(timeBasedIndex.getTemplateName())
        .setTemplate(timeBasedIndex.getTemplate())
        .setCreate(true)
        .addAlias(new Alias(timeBasedIndex.getAlias()))
        .setSettings(indexClient.getSettingsBuilder());

    Map<TypeMapping, List<XContentBuilder>> mappings = indexClient.getAllMappings();
    for (Map.Entry<TypeMapping, List<XContentBuilder>> entry : mappings.entrySet()) {
      // A type can have several mapping builders. They are combined into one map because the type
      // gets a single mapping.
      putIndexTemplateRequestBuilder.addMapping(entry.getKey().getType(), mergeXContentBuilder(entry.getValue()));
    }

    PutIndexTemplateResponse response = putIndexTemplateRequestBuilder.execute().actionGet();
    return response.isAcknowledged();
  }

  /**
   * Each builder's JSON text is parsed into a Map with Jackson and deep-merged into one
   * accumulating map, in list order. An empty list yields an empty map.
   */
  private Map mergeXContentBuilder(List<XContentBuilder> xContentBuilders) throws IOException {
    ObjectMapper mapper = new ObjectMapper();
    Map<String, Map> merged = new HashMap<String, Map>();
    for (XContentBuilder entry: xContentBuilders) {
      Map json = mapper.readValue(entry.string(), Map.class);
      CollectUtil.deepMerge(merged, json);
    }
    return merged;
  }

  public boolean deleteTemplate(TimeBasedIndex timeBasedIndex) {
    DeleteIndexTemplateRequest deleteIndexTemplateRequest = new DeleteIndexTemplateRequest(timeBasedIndex.getTemplateName());
    // A failed delete surfaces as an exception from actionGet, so the true below is reached only
    // after the request completes.
    esClientProvider.get().admin().indices().deleteTemplate(deleteIndexTemplateRequest).actionGet();
    return true;
  }

  /**
   * Each call builds a new client for the type. Only the three listed types are handled, and any
   * other type yields null.
   */
  private IndexClient indexClient(TimeBasedIndex.IndexType type) {
    switch (type) {
      case DRIVEN_GENERAL:
        return new CascadingIndexClient(esClientProvider);
      case DRIVEN_SLICE:
        return new SliceIndexClient(esClientProvider);
      case DRIVEN_ENTITY:
        return new EntityIndexClient(esClientProvider);
      default :
        return null;
    }
  }

}
