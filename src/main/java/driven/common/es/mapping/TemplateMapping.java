package driven.common.es.mapping;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.common.xcontent.XContentBuilder;

/**
 * A dynamic template: how fields that no mapping names are mapped when they first appear. YAML
 * keys: name, match, matchMappingType, mapping.
 */
public class TemplateMapping {

    public String name;
    public String match;
    public String matchMappingType;
    public Map<String, Object> mapping;

    public String getName() {
        return name;
    }

    /** Writes { "name": { match..., "mapping": {...} } } as one entry of dynamic_templates. */
    public void toXContent(XContentBuilder builder) throws IOException {
        builder.startObject().startObject(name);
        if (match != null)
            builder.field("match", match);
        if (matchMappingType != null)
            builder.field("match_mapping_type", matchMappingType);
        builder.field("mapping", mapping);
        builder.endObject().endObject();
    }
}
