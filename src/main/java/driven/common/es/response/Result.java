/*
 * Read contract for a query result held as a map from key to a map of sub-keys to values, with
 * lookups by key and sub-key, flattened views and a total hit count.
 */
package driven.common.es.response;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface Result {
    /**
     * JsonIgnore keeps these accessors out of Jackson output, while the unannotated no-argument
     * getters getSingleResultObject, getResultOrderedFlat and getResult stay visible to default
     * bean serialization.
     */
    @JsonIgnore
    String[] getResultFields();

    @JsonIgnore
    Set<String> getKeys();

    @JsonIgnore
    Set<String> getSubKeys();

    @JsonIgnore
    long getTotalSize();

    @JsonIgnore
    String getString(String key, String subKey);

    @JsonIgnore
    Map<String, Object> get(String key);

    @JsonIgnore
    Object get(String key, String subKey);

    @JsonIgnore
    List<Object> getValues(String key, String subKey);

    Map<String, Object> getSingleResultObject();

    Map<String, Map<String, Object>> getResultOrderedFlat();

    Map<String, Map<String, Object>> getResultOrderedFlat(Set<String> pruneAttributes, Set<String> dontFlattenAttributes);

    Map<String, Map<String, Object>> getResult();

    @JsonIgnore
    boolean isEmpty();

    @JsonIgnore
    boolean isNoResults();
    boolean containsKey(String key);
    int size();
}
