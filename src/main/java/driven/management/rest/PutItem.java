/*
 * Holds one uploaded document together with the plugin's api key and version and the times that
 * place it. create is the only method that fills the fields, the getters read them back, and isApp
 * is kept out of the JSON.
 */
package driven.management.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;

import driven.management.meta.ProcessType;

/**
 * One document of a bulk upload: value is the document as JSON, key its id, type its process type,
 * mapKey the client's own key for it; indexTimestamp picks the time-based index.
 */
public class PutItem {

    private String apiKey;
    private String pluginVersion;
    private long timestamp;
    private String type;
    private String key;
    private String mapKey;
    private String scopeType;
    private long indexTimestamp;
    private long lastIndexTimestamp;
    private String value;

    /**
     * Private, so code outside this class has only create to make an item; the fields stay at
     * their defaults until create sets them.
     */
    private PutItem() {
    }

    public static PutItem create(String apiKey, String pluginVersion, long timestamp, String type, String key,
                                 String mapKey, String scopeType, Long indexTimestamp, String value) {
        PutItem item = new PutItem();
        item.apiKey = apiKey;
        item.pluginVersion = pluginVersion;
        item.timestamp = timestamp;
        item.type = type;
        item.key = key;
        item.mapKey = mapKey;
        item.scopeType = scopeType;
        // A missing index timestamp is kept as 0 rather than null, since the field is a primitive
        // long.
        item.indexTimestamp = indexTimestamp == null ? 0L : indexTimestamp;
        item.value = value;
        return item;
    }

    /**
     * JsonIgnore keeps this derived flag out of the JSON, so only the stored fields are written.
     */
    @JsonIgnore
    public boolean isApp() {
        // True only when type is exactly "app"; "App" or a null type gives false.
        return ProcessType.app.name().equals(type);
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public String getMapKey() {
        return mapKey;
    }

    public String getScopeType() {
        return scopeType;
    }

    public long getIndexTimestamp() {
        return indexTimestamp;
    }

    public long getLastIndexTimestamp() {
        return lastIndexTimestamp;
    }

    public String getValue() {
        return value;
    }
}
