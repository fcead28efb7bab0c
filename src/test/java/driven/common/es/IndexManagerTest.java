/*
 * Each test runs against an Elasticsearch node supplied by the ESNodeRule rule. The tests check
 * that ESInitializer creates the cascading, entity and slice indices with their mappings and adds
 * missing fields to an existing index. They also check that production mode refuses to create a
 * missing index, that stored strings match as whole values, that a time shift moves an app and its
 * flow, and that an import with a rejected record fails. Private helpers index and read documents
 * with routing and fetch the raw mapping maps for assertions.
 */
package driven.common.es;

import com.fasterxml.jackson.databind.ObjectMapper;

import driven.DrivenException;
import driven.common.es.index.DrivenDataUtils;
import driven.common.es.index.cascading.CascadingIndexClient;
import driven.common.es.index.slice.SliceIndexClient;
import driven.common.es.status.IndexStatusManager;
import driven.common.es.status.reindex.MappingUpdated;
import driven.server.DrivenServerProps;
import driven.server.DrivenServerStartupException;
import driven.server.es.ESInitializer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilders;
import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The cascading, entity and slice indices created from their YAML mappings the way the server
 * starts them (ESInitializer), and documents stored in them.
 */
public class IndexManagerTest {

    @Rule
    public ESNodeRule es = new ESNodeRule();

    @Test
    public void initializerCreatesTheThreeIndicesFromTheirMappings() throws Exception {
        // Constructing the initializer with default properties is enough to create the indices.
        ESInitializer initializer = new ESInitializer(es.provider(), new DrivenServerProps(), new IndexStatusManager());

        assertSame(CascadingIndexClient.class, initializer.getCascadingIndexClient().getClass());
        // Checks the alias names that other code queries by, such as current_cascading in the
        // count further down.
        assertTrue(es.client().admin().indices().prepareAliasesExist("current_cascading", "current_entity", "current_slice").get().exists());

        Map<String, Object> app = mapping("cascading_4", "app");
        assertEquals("long", field(app, "pendingTime").get("type"));
        assertEquals("lower_keyword_trunc", field(app, "name").get("analyzer"));
        // The app type requires routing, so the index and source helpers always pass the id as
        // routing. User documents in the entity index have no _routing entry.
        assertEquals(true, ((Map) app.get("_routing")).get("required"));
        assertTrue(((List<Map>) app.get("dynamic_templates")).get(0).containsKey("strings"));
        assertEquals("nested", field(mapping("cascading_4", "flow"), "parents").get("type"));
        // Binding documents are children of app documents.
        assertEquals("app", ((Map) mapping("cascading_4", "Binding").get("_parent")).get("type"));
        assertEquals("nested", field(mapping("slice_4", "slice"), "parents").get("type"));
        assertEquals("date", field(mapping("entity_4", "User"), "created").get("type"));
        assertNull(mapping("entity_4", "User").get("_routing"));
    }

    @Test
    public void initializerAddsMissingMappingsToAnExistingIndex() throws Exception {
        SliceIndexClient slice = new SliceIndexClient(es.provider());
        // Creates an existing slice_4 whose mapping has only id, as a not_analyzed string. The
        // initializer must keep that field and add parents.
        es.client().admin().indices().prepareCreate("slice_4").setSettings(slice.getSettingsBuilder())
                .addMapping("slice", "{\"slice\":{\"properties\":{\"id\":{\"type\":\"string\",\"index\":\"not_analyzed\"}}}}").get();

        ESInitializer initializer = new ESInitializer(es.provider(), new DrivenServerProps(), new IndexStatusManager());

        Map<String, Object> mapping = mapping("slice_4", "slice");
        assertEquals("not_analyzed", field(mapping, "id").get("index"));
        assertEquals("nested", field(mapping, "parents").get("type"));
        // The refresh makes newly indexed documents visible to searches before the status check
        // runs.
        es.refresh();
        assertTrue(initializer.getSliceIndexClient().hasReindexStatusMessage(MappingUpdated.class));
    }

    @Test
    public void productionModeRefusesToCreateAMissingIndex() throws Exception {
        Properties properties = new Properties();
        properties.put("driven.productionmode", "true");
        try {
            new ESInitializer(es.provider(), new DrivenServerProps(properties), new IndexStatusManager());
            fail();
        } catch (DrivenServerStartupException exception) {
            // The message is on the innermost cause, so the loop walks down the chain of wrapped
            // exceptions.
            Throwable cause = exception;
            while (cause.getCause() != null)
                cause = cause.getCause();
            assertTrue(cause.getMessage().contains("'driven.productionmode' is set"));
            // The failure also leaves no entity index behind.
            assertFalse(es.client().admin().indices().prepareExists("entity_4").get().isExists());
        }
    }

    @Test
    public void storedStringsMatchWholeAndTimeShiftMovesAppAndFlow() throws Exception {
        CascadingIndexClient cascading = new CascadingIndexClient(es.provider());
        // doIndexCreation returns true when it creates the index.
        assertTrue(cascading.doIndexCreation(System.currentTimeMillis()));
        index("app", "A1", "{\"id\":\"A1\",\"type\":\"app\",\"name\":\"My App\",\"command\":\"Run It\",\"pendingTime\":1000,\"finishedTime\":0}");
        index("flow", "F1", "{\"id\":\"F1\",\"type\":\"flow\",\"status\":\"RUNNING\",\"pendingTime\":1000,\"parents\":[{\"type\":\"app\",\"id\":\"A1\"}]}");
        es.refresh();

        // "My App" is matched by the term "my app", so the name is stored as one lowercased token,
        // while command matches "Run It" exactly. Both filters must hold, so the count is 1.
        assertEquals(1, es.client().prepareCount("current_cascading").setQuery(QueryBuilders.filteredQuery(null, FilterBuilders.andFilter(
                FilterBuilders.termFilter("name", "my app"), FilterBuilders.termFilter("command", "Run It")))).get().getCount());

        // Shifting by 500 moves pendingTime from 1000 to 1500 on the app and on its flow, and the
        // zero finishedTime stays 0.
        DrivenDataUtils.timeShiftApp("A1", 500, cascading);

        Map<String, Object> app = source("app", "A1");
        assertEquals(1500, ((Number) app.get("pendingTime")).intValue());
        assertEquals(0, ((Number) app.get("finishedTime")).intValue());
        assertEquals(1500, ((Number) source("flow", "F1").get("pendingTime")).intValue());
    }

    @Test
    public void anAppImportWithARefusedRecordFails() throws Exception {
        CascadingIndexClient cascading = new CascadingIndexClient(es.provider());
        assertTrue(cascading.doIndexCreation(System.currentTimeMillis()));
        File file = File.createTempFile("apps", ".json");
        file.deleteOnExit();
        // The second record gives pendingTime as "soon", while the mapping expects a long. The
        // import is expected to fail with a message naming A2.
        Files.writeString(file.toPath(), "{\"docType\":\"app\",\"docID\":\"A1\",\"doc\":{\"id\":\"A1\",\"type\":\"app\",\"pendingTime\":1000}}\n"
                + "{\"docType\":\"app\",\"docID\":\"A2\",\"doc\":{\"id\":\"A2\",\"type\":\"app\",\"pendingTime\":\"soon\"}}\n");
        try {
            DrivenDataUtils.importAndMigrateAppsFromFile(new ObjectMapper().reader(Map.class), file, null, cascading);
            fail();
        } catch (DrivenException expected) {
            assertTrue(expected.getMessage().contains("A2"));
        }
    }

    private void index(String type, String id, String json) {
        // Routing by the document's own id meets the app mapping's routing requirement. source
        // must use the same routing to find the document.
        es.client().prepareIndex("cascading_4", type, id).setRouting(id).setSource(json).get();
    }

    private Map<String, Object> source(String type, String id) {
        return es.client().prepareGet("cascading_4", type, id).setRouting(id).get().getSource();
    }

    private Map<String, Object> mapping(String index, String type) throws Exception {
        // Follows the index name and then the type name in the mappings response and returns that
        // mapping's source as a map.
        return es.client().admin().indices().prepareGetMappings(index).get().getMappings().get(index).get(type).sourceAsMap();
    }

    private static Map<String, Object> field(Map<String, Object> mapping, String name) {
        // Returns null when the field is absent, so assertions on its entries would throw rather
        // than fail cleanly.
        return (Map<String, Object>) ((Map<String, Object>) mapping.get("properties")).get(name);
    }
}
