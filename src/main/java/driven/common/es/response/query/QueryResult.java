/*
 * Holds a query result as a map from key to a map of sub-key to value, alongside the queries that
 * produced it, optional metadata and a total hit count. Lookups read that nested map directly. The
 * flatten helpers build an ordered copy in which the metadata may check each value and collections
 * collapse into comma-joined, reverse-sorted strings. Subclasses can override setResult, which
 * several constructors call, and getNull, which the no-argument constructor uses for the three
 * queries.
 */
package driven.common.es.response.query;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.Joiner;

import driven.common.es.query.Query;
import driven.common.es.response.Result;
import driven.management.meta.MetaBase;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class QueryResult<Q extends Query,M extends MetaBase>
    implements Result {
    Q query;
    Q parentQuery;
    Q childQuery;
    M meta = null;
    /**
     * Only the two constructors that take meta set this. Every other path leaves it at zero, which
     * isNoResults reports as no results whatever the map holds.
     */
    long totalHits = 0;

    Map<String, Map<String, Object>> result = new HashMap<>();

    /**
     * Hook supplying the no-argument constructor's initial query values; returns null here.
     */
    protected Q getNull() {
        return null;
    }

    public QueryResult(){
        query = getNull();
        parentQuery = getNull();
        childQuery = getNull();
    }

    public QueryResult(Q query, Q parentQuery){
        this.query = query;
        this.parentQuery = parentQuery;
    }

    public QueryResult(Q query, Q parentQuery, Q childQuery){
        this.query = query;
        this.parentQuery = parentQuery;
        this.childQuery = childQuery;
    }

    public QueryResult(Q query){
        this.query = query;
    }

    /**
     * setResult is an overridable call made from the constructor, so a subclass version runs
     * before the subclass's own field initializers.
     */
    public QueryResult(Q query, Map<String, Map<String, Object>> result){
        this.query = query;
        setResult(result);
    }

    public QueryResult(Map<String, Map<String, Object>> result){
        setResult(result);
    }

    public QueryResult(Q query, Q parentQuery, Map<String, Map<String, Object>> result){
        this.query = query;
        this.parentQuery = parentQuery;
        setResult(result);
    }

    public QueryResult(M meta, Q query, Q parentQuery, Q childQuery,
                       Map<String, Map<String, Object>> result, long totalHits){
        this.meta = meta;
        this.query = query;
        this.parentQuery = parentQuery;
        this.childQuery = childQuery;
        setResult(result);
        this.totalHits = totalHits;
    }

    public QueryResult(M meta, Map<String, Map<String, Object>> result, long totalHits){
        this.meta = meta;
        setResult(result);
        this.totalHits = totalHits;
    }

    /**
     * Backs getSingleResult: puts the given entry into the field-initialized map, sharing the
     * inner map rather than copying it.
     */
    protected QueryResult(Q query, String key, Map<String, Object> map) {
        this.query = query;
        result.put(key, map);
    }

    @Override
    public String[] getResultFields() {
        if (query != null) {
            return query.getResultFields();
        }
        return new String[0];
    }

    @Override
    @JsonIgnore
    public Set<String> getKeys() {
        return result.keySet();
    }

    @Override
    @JsonIgnore
    public Set<String> getSubKeys() {
        // Takes the sub-keys of whichever entry the map iterates first, so it relies on every
        // entry having the same sub-keys.
        if(isEmpty()){
            return Collections.emptySet();
        }
        return result.values().iterator().next().keySet();
    }

    public @JsonIgnore long getTotalSize(){
        return totalHits;
    }

    public Q getQuery(){
        return query;
    }

    public Query getParentQuery(){
        return parentQuery;
    }

    public Query getChildQuery(){
        return childQuery;
    }

    @SuppressWarnings("unchecked")
    @Override
    @JsonIgnore
    public String getString(String key, String subKey) {
        // Returns null for an unknown key or a missing sub-key. A collection value is joined with
        // commas, so [a, b] gives "a,b", and any other value uses toString.
        if(!result.containsKey(key)){
            return null;
        }
        Object object = result.get(key).get(subKey);
        if(object == null){
            return null;
        }
        if(object instanceof Collection){
            return Joiner.on(",").join((Collection)object);
        }
        return object.toString();
    }

    @Override
    @JsonIgnore
    public Map<String, Object> get(String key) {
        return result.get(key);
    }

    @Override
    @JsonIgnore
    public Object get(String key, String subKey) {
        // Expects at most one value: null when there is none, and IllegalStateException when there
        // are two or more.
        List<Object> values = getValues(key, subKey);
        if(values == null || values.isEmpty()){
            return null;
        }
        if(values.size() > 1){
            throw new IllegalStateException("has more than one value");
        }
        return values.get(0);
    }

    @SuppressWarnings("unchecked")
    @Override
    @JsonIgnore
    public List<Object> getValues(String key, String subKey) {
        // An unknown key yields an empty list, but a known key without that sub-key yields null;
        // the stored value is cast to List without a check.
        if(!result.containsKey(key)){
            return Collections.emptyList();
        }
        return (List<Object>) result.get(key).get(subKey);
    }

    @Override
    public Map<String, Object> getSingleResultObject() {
        // Returns the first entry in the map's iteration order, or null when the map is empty.
        if (result.values().iterator().hasNext()) {
            return result.values().iterator().next();
        }
        return null;
    }

    @Override
    public Map<String, Map<String, Object>> getResultOrderedFlat() {
        // Copies only the outer map before flattening, so the output follows the result map's
        // iteration order, and inner values such as collections are the same objects the stored
        // result holds.
        return flatten(meta, new LinkedHashMap<>(result));
    }

    @Override
    public Map<String, Map<String, Object>> getResultOrderedFlat(Set<String> pruneAttributes, Set<String> dontFlattenAttributes) {
        return flatten(meta, new LinkedHashMap<>(result), pruneAttributes, dontFlattenAttributes);
    }

    @Override
    public Map<String, Map<String, Object>> getResult() {
        return result;
    }

    public void setResult(Map<String, Map<String, Object>> result) {
        this.result = result;
    }

    /**
     * The returned result has the same query and only the entry under key; an unknown key gives a
     * null inner map.
     */
    public @JsonIgnore Result getSingleResult(String key) {
        return new QueryResult<>(query, key, result.get(key));
    }

    public void setQuery(Q query) {
        this.query = query;
    }

    public void setParentQuery(Q parentQuery) {
        this.parentQuery = parentQuery;
    }

    public void setChildQuery(Q childQuery) {
        this.childQuery = childQuery;
    }

    public @JsonIgnore boolean isEmpty(){
        return result.isEmpty();
    }

    public @JsonIgnore boolean isNoResults() {
        return getTotalSize() < 1;
    }

    @Override
    public boolean containsKey(String key) {
        return result.containsKey(key);
    }

    @Override
    public int size() {
        return result.size();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("QueryResult");
        sb.append("{query=").append(query);
        sb.append(", parentQuery=").append(parentQuery);
        sb.append(", result=").append(result);
        sb.append('}');
        return sb.toString();
    }

    /**
     * A list yields its first element, so [x, y] gives "x"; any other object is used as is.
     */
    public static String makeFlatResultString(Object resultObject){
        return resultObject instanceof List
                ? ((List) resultObject).get(0).toString()
                :  resultObject.toString();
    }

    public static Number makeFlatResultNumber(Object resultObject){
        return resultObject instanceof List
                ? ((List<Number>) resultObject).get(0)
                :  (Number) resultObject;
    }

    public static <M extends MetaBase> Map<String, Map<String, Object>> flatten(
            M meta, Map<String, Object> map) {
        return flatten(meta, map, new HashSet<String>());
    }

    public static <M extends MetaBase> Map<String, Map<String, Object>> flatten(
            M meta,
            Map<String, Object> map,
            Set<String> pruneAttributes) {
        return flatten(meta, map, pruneAttributes, new HashSet<String>());
    }

    public static <M extends MetaBase> Map<String, Map<String, Object>> flatten(
            M meta,
            Map<String, Object> map,
            Set<String> pruneAttributes,
            Set<String> dontFlattenAttributes) {
        // Each top-level entry becomes its own ordered map; a null input gives an empty result.
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        if (map == null) {
            return result;
        }

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            result.put(key, new LinkedHashMap<>());
            // Every value in the input map must itself be a string-keyed map, because of this
            // unchecked cast.
            Map<String, Object> child = (Map<String, Object>) entry.getValue();
            for (Map.Entry<String, Object> childEntry : child.entrySet()) {
                // Pruned attributes are dropped before validation. Otherwise meta.validate runs on
                // the value when meta is present, and a resulting collection is joined unless its
                // attribute is listed as not to flatten, so [1, 3, 2] becomes "3,2,1".
                if(pruneAttributes.contains(childEntry.getKey())){
                    continue;
                }
                Object value = childEntry.getValue();
                if(meta != null) {
                    value = meta.validate(childEntry.getKey(), value);
                }
                if(value instanceof Collection
                        && !dontFlattenAttributes.contains(childEntry.getKey())) {
                    TreeSet set = safeConvertToTreeSet((Collection) value);
                    value = Joiner.on(",").join(set);
                }
                result.get(key).put(childEntry.getKey(), value);
            }
        }
        return result;
     }

    /**
     * Converts the given {@code Collection} to a {@code TreeSet} in reverse natural order; Integers are
     * converted to Longs first so that mixed Integer/Long collections compare consistently.<p/>
     *
     *
     * Any {@code null} values are removed from the {@code Collection} before sorting, so the {@code Set}
     * will not contain any {@code null} values.
     *
     * @param initialCollection the collection to convert to {@code TreeSet}
     * @return a sorted {@code TreeSet} version of the {@code Collection}.
     */
    private static TreeSet safeConvertToTreeSet(Collection initialCollection) {
        //return empty set if needed
        if (initialCollection.size() == 0) {
            return new TreeSet();
        }
        //find example object
        Object sampleObject = initialCollection.iterator().next();

        // Only the first element picks the branch. A first element that is null, an Integer or a
        // Long sends the collection through widening, so [2, 5L, null] becomes the Longs 5, 2; any
        // other first element sends everything to the plain branch unconverted.
        if (sampleObject == null
                || sampleObject.getClass() == Integer.class
                || sampleObject.getClass() == Long.class) {
            //Integers and Longs do not compare with each other, so widen Integers to Longs before sorting
            Set convertedSet = new HashSet(initialCollection.size());
            // Removes nulls from the passed collection itself, not from a copy, before any element
            // reaches a set.
            initialCollection.removeAll(Collections.singleton(null));

            for (Object curObject : initialCollection) {
                if (curObject instanceof Integer) {
                    convertedSet.add(new Long((Integer) curObject));
                } else {
                    convertedSet.add(curObject);
                }
            }

            // Collections.reverseOrder sorts largest first, and the HashSet beforehand also merges
            // duplicates such as 2 and 2L.
            TreeSet set = new TreeSet(Collections.reverseOrder());
            set.addAll(convertedSet);
            return set;
        } else {
            TreeSet set = new TreeSet(Collections.reverseOrder());
            // Nulls are removed in place here too, before sorting.
            initialCollection.removeAll(Collections.singleton(null));

            set.addAll(initialCollection);
            return set;
        }
    }
}
