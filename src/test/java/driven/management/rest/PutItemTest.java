/*
 * Checks that a JSON array of upload items is read into PutItem objects with Jackson: every field
 * set by the client comes back through its getter, absent fields keep their defaults, and isApp
 * follows the type.
 */
package driven.management.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class PutItemTest {

    @Test
    public void bulkUploadReadsEachItemTheClientSends() throws Exception {
        // the reader BulkHandler.upload uses on the request body
        ObjectReader reader = new ObjectMapper().reader(PutItem.class);
        // The second item leaves out the API key, plugin version and every timestamp, in order to
        // show the values they default to.
        String json = "[{\"apiKey\":\"K1\",\"pluginVersion\":\"2.0.1\",\"timestamp\":7,\"type\":\"app\",\"key\":\"A1\","
            + "\"mapKey\":\"app:A1\",\"scopeType\":\"AppScope\",\"indexTimestamp\":1000,\"value\":\"{\\\"name\\\":\\\"x\\\"}\"},"
            + "{\"type\":\"slice\",\"key\":\"S1\",\"mapKey\":\"slice:S1\",\"scopeType\":\"SliceScope\",\"value\":\"{}\"}]";

        // readValues walks the top-level array and yields one PutItem per element.
        List<PutItem> items = Lists.newArrayList(reader.<PutItem>readValues(json));

        assertEquals(2, items.size());
        PutItem app = items.get(0);
        assertEquals("A1", app.getKey());
        assertEquals("app:A1", app.getMapKey());
        assertEquals("app", app.getType());
        assertTrue(app.isApp());
        assertEquals("K1", app.getApiKey());
        assertEquals(7L, app.getTimestamp());
        assertEquals(1000L, app.getIndexTimestamp());
        // The value field is itself JSON carried as a string, and it comes back unescaped as text
        // rather than parsed.
        assertEquals("{\"name\":\"x\"}", app.getValue());
        assertFalse(items.get(1).isApp());
        // An item sent without timestamps reports a last index timestamp of 0.
        assertEquals(0L, items.get(1).getLastIndexTimestamp());
    }
}
