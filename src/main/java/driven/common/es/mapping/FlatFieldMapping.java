package driven.common.es.mapping;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.common.xcontent.XContentBuilder;

/**
 * One field as the mapping YAML declares it (keys: name, type, analyzer, index, store, copyTo,
 * docValues). Attributes left unset are not sent, so Elasticsearch's defaults apply.
 */
public class FlatFieldMapping {

    /** The analyzers Index/IndexClient.appendAnalyzers adds. */
    public enum Analyzer {
        csv, keyword_trunc, lower_keyword_trunc
    }

    public String name;
    public String type;
    public Analyzer analyzer;
    public String index;
    public Boolean store;
    public List<String> copyTo;
    public Boolean docValues;

    public String getFieldName() {
        return name;
    }

    public String getFieldType() {
        return type;
    }

    public Analyzer getAnalyzer() {
        return analyzer;
    }

    public String getIndex() {
        return index;
    }

    public Boolean getStorage() {
        return store;
    }

    public List<String> getCopyTo() {
        return copyTo;
    }

    public Boolean getDocValues() {
        return docValues;
    }

    /** Writes "name": { attributes } into the open properties object. */
    public void toXContent(XContentBuilder builder) throws IOException {
        builder.startObject(name);
        attributesToXContent(builder);
        builder.endObject();
    }

    protected void attributesToXContent(XContentBuilder builder) throws IOException {
        field(builder, "type", type);
        field(builder, "analyzer", analyzer == null ? null : analyzer.name());
        field(builder, "index", index);
        field(builder, "store", store);
        field(builder, "doc_values", docValues);
        if (copyTo != null && !copyTo.isEmpty())
            builder.field("copy_to", copyTo);
    }

    private static void field(XContentBuilder builder, String name, Object value) throws IOException {
        if (value != null)
            builder.field(name, value);
    }
}
