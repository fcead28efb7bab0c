package driven.common.es.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.Joiner;

import driven.common.es.query.Query;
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

/**
 * contains the result of a query.
 * 
 * 
 * 
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class QueryResult<Q extends Query, M extends MetaBase> {
	/** the meta data */
	M meta = null;

	/** the query which created that result */
	Q query;
	Q parentQuery;
	Q childQuery;

	/**
	 * the result data
	 * 
	 * master key to sub key
	 */
	Map<String, Map<String, Object>> result = new HashMap<>();

	/**
	 * total results available from which result was limited
	 */
	long totalHits = 0;

	/**
	 * create a null query result with null query stuff
	 */
	public QueryResult() {
		// Goes through getNull so a subclass can supply a non-null placeholder query instead of
		// null.
		query = getNull();
		parentQuery = getNull();
		childQuery = getNull();
	}

	protected Q getNull() {
		return null;
	}

	public QueryResult(Q query, Q parentQuery) {
		this.query = query;
		this.parentQuery = parentQuery;
	}

	public QueryResult(Q query, Q parentQuery, Q childQuery) {
		this.query = query;
		this.parentQuery = parentQuery;
		this.childQuery = childQuery;
	}

	public QueryResult(Q query) {
		this.query = query;
	}

	public QueryResult(Q query, Map<String, Map<String, Object>> result) {
		this.query = query;
		setResult(result);
	}

	public QueryResult(Map<String, Map<String, Object>> result) {
		setResult(result);
	}

	public QueryResult(Q query, Q parentQuery, Map<String, Map<String, Object>> result) {
		this.query = query;
		this.parentQuery = parentQuery;
		setResult(result);
	}

	public QueryResult(M meta, Q query, Q parentQuery, Q childQuery, Map<String, Map<String, Object>> result, long totalHits) {
		this.meta = meta;
		this.query = query;
		this.parentQuery = parentQuery;
		this.childQuery = childQuery;
		setResult(result);
		this.totalHits = totalHits;
	}

	public QueryResult(M meta, Map<String, Map<String, Object>> result, long totalHits) {
		this.meta = meta;
		setResult(result);
		this.totalHits = totalHits;
	}

	/**
	 * creates a result holding a single entry for the given key
	 * 
	 * @param query
	 * @param key
	 * @param map
	 */
	protected QueryResult(Q query, String key, Map<String, Object> map) {
		this.query = query;
		result.put(key, map);
	}

	/**
	 * return the keys which contain results
	 * 
	 * @return
	 */
	@JsonIgnore
	public Set<String> getKeys() {
		return result.keySet();
	}

	/**
	 * the keys of the subresults
	 * 
	 * @return
	 */
	@JsonIgnore
	public Set<String> getSubKeys() {
		if (isEmpty()) {
			return Collections.emptySet();
		}
		// Subkeys are taken from the first entry only, so this assumes every entry has the same
		// subkeys; with a HashMap, which entry is first is not defined.
		return result.values().iterator().next().keySet();
	}

	@JsonIgnore
	public long getTotalHits() {
		return totalHits;
	}

	public Q getQuery() {
		return query;
	}

	public Query getParentQuery() {
		return parentQuery;
	}

	public Query getChildQuery() {
		return childQuery;
	}

	@JsonIgnore
	public String getString(final String key, final String subKey) {
		// Returns null both when the key is missing and when the subkey has no value.
		if (!result.containsKey(key)) {
			return null;
		}

		final Object object = result.get(key).get(subKey);
		if (object == null) {
			return null;
		}
		if (object instanceof Collection) {
			// Collection values are joined in their own iteration order, e.g. [a, b] becomes
			// "a,b".
			return Joiner.on(",").join((Collection) object);
		} else {
			return object.toString();
		}

	}

	/**
	 * return the result for the master key
	 * 
	 * @param key
	 * @return
	 */
	@JsonIgnore
	public Map<String, Object> get(final String key) {
		return result.get(key);
	}

	/**
	 * get the fields from the from result
	 * 
	 * @param key
	 * @param field
	 * @return
	 */
	@JsonIgnore
	public Object get(final String key, final String field) {
		List<Object> values = getValues(key, field);
		// A null from getValues, meaning the key exists but the field does not, is treated the
		// same as no value.
		if (values == null || values.isEmpty()) {
			return null;
		} else if (values.size() > 1) {
			throw new IllegalStateException("has more than one value");
		}
		return values.get(0);
	}

	/**
	 * get the all fields from the from result
	 * 
	 * @param key
	 * @param field
	 * @return
	 */
	@JsonIgnore
	public List<Object> getValues(final String key, final String field) {
		// The stored field value is cast to List without a check; a non-list value throws
		// ClassCastException here or later when the caller reads it.
		if (!result.containsKey(key)) {
			return Collections.emptyList();
		}
		return (List<Object>) result.get(key).get(field);
	}

	/**
	 * returns the first found result object
	 * 
	 * @return
	 */
	public Map<String, Object> getSingleResultObject() {
		// Which entry comes first depends on the map's iteration order.
		if (result.values().iterator().hasNext()) {
			return result.values().iterator().next();
		}

		return null;
	}

	/**
	 * returns the result of the query with collection values joined into comma separated strings
	 * 
	 * @return
	 */
	public Map<String, Map<String, Object>> getResultOrderedFlat() {
		// Copying into a LinkedHashMap keeps the current iteration order, and flatten builds new
		// maps, so the stored result is not replaced.
		return flatten(meta, new LinkedHashMap(result));
	}

	public Map<String, Map<String, Object>> getResultOrderedFlat(Set<String> pruneAttributes, Set<String> dontFlattenAttributes) {
		return flatten(meta, new LinkedHashMap(result), pruneAttributes, dontFlattenAttributes);
	}

	/**
	 * @return the result
	 */
	public Map<String, Map<String, Object>> getResult() {
		return result;
	}

	/**
	 * @param result
	 *            the result to set
	 */
	public void setResult(Map<String, Map<String, Object>> result) {
		// The map is stored as given, not copied, so later changes by the caller show through.
		this.result = result;
	}

	/**
	 * returns a query result for the given key
	 * 
	 * @param key
	 * @return
	 */
	@JsonIgnore
	public QueryResult getSingleResult(String key) {
		// A missing key produces a result holding a single null entry rather than an empty result.
		return new QueryResult(query, key, result.get(key));
	}

	/**
	 * @param query
	 *            the query to set
	 */
	public void setQuery(Q query) {
		this.query = query;
	}

	/**
	 * @param parentQuery
	 *            the parentQuery to set
	 */
	public void setParentQuery(Q parentQuery) {
		this.parentQuery = parentQuery;
	}

	/**
	 * @param childQuery
	 *            the childQuery to set
	 */
	public void setChildQuery(Q childQuery) {
		this.childQuery = childQuery;
	}

	@JsonIgnore
	public boolean isEmpty() {
		return result.isEmpty();
	}

	@JsonIgnore
	public boolean isNoResults() {
		// Based on the reported total hit count, not on the entries held, so isNoResults and
		// isEmpty can disagree.
		return getTotalHits() < 1;
	}

	public boolean containsKey(String resultIndex) {
		return result.containsKey(resultIndex);
	}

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

	public static String makeFlatResultString(Object resultObject) {
		// For a list only the first element is used; an empty list throws
		// IndexOutOfBoundsException.
		return resultObject instanceof List ? ((List) resultObject).get(0).toString() : resultObject.toString();
	}

	public static Number makeFlatResultNumber(Object resultObject) {
		return resultObject instanceof List ? (Number) ((List) resultObject).get(0) : (Number) resultObject;
	}

	public static <M extends MetaBase> Map<String, Map<String, Object>> flatten(M meta, Map<String, Object> map) {
		return flatten(meta, map, new HashSet());
	}

	public static <M extends MetaBase> Map<String, Map<String, Object>> flatten(M meta, Map<String, Object> map, Set<String> pruneAttributes) {
		return flatten(meta, map, pruneAttributes, new HashSet());
	}

	public static <M extends MetaBase> Map<String, Map<String, Object>> flatten(M meta, Map<String, Object> map, Set<String> pruneAttributes, Set<String> dontFlattenAttributes) {
		Map<String, Map<String, Object>> result = new LinkedHashMap<>();
		if (map == null) {
			return result;
		}

		for (Map.Entry<String, Object> entry : map.entrySet()) {
			String key = entry.getKey();
			result.put(key, new LinkedHashMap<>());

			// add the singleObject
			Map<String, Object> child = (Map<String, Object>) entry.getValue();

			// Each value must itself be a map, otherwise the cast above throws ClassCastException.
			for (Map.Entry<String, Object> childEntry : child.entrySet()) {
				if (pruneAttributes.contains(childEntry.getKey())) {
					continue;
				}
				Object value = childEntry.getValue();

				// if meta is defined ensure that the value type is fine:
				if (meta != null) {
					// ensure that the values are corrected
					value = meta.validate(childEntry.getKey(), value);
				}

				if (value instanceof Collection) {
					if (dontFlattenAttributes.contains(childEntry.getKey())) {
						// just left the list untouched..
					} else {
						// Collections are deduplicated and sorted in descending order, e.g. [1, 3,
						// 3, 2] becomes "3,2,1".
						TreeSet set = safeConvertToTreeSet((Collection) value);
						value = Joiner.on(",").join(set);
					}
				}
				result.get(key).put(childEntry.getKey(), value);
			}
		}

		return result;
	}

	/**
	 * converts a arbitrary collection into a renderable collection: reverses the collection and handles comparator's and integer issues. a union operation is safe to perform on all collections as
	 * long as they have the same type in the collection.
	 * 
	 * @param initialCollection
	 * @return
	 */
	private static TreeSet safeConvertToTreeSet(Collection initialCollection) {
		// An empty collection becomes an empty set, which joins to an empty string.
		if (initialCollection.size() == 0) {
			return new TreeSet();
		}
		// select the first object and select the common comparator (to solve
		// elasticsearch long integer problem)
		Object sampleObject = initialCollection.iterator().next();
		// The element type is decided from the first element only, so mixed types can throw
		// ClassCastException inside TreeSet.
		if (sampleObject != null && (sampleObject.getClass() != Integer.class && sampleObject.getClass() != Long.class)) {
			// the natural ordering of the values is used, reversed
			TreeSet set = new TreeSet(Collections.reverseOrder());
			// Nulls are removed from the passed collection itself, which changes the caller's
			// data; the TreeSet would throw on null otherwise.
			initialCollection.removeAll(Collections.singleton(null));
			set.addAll(initialCollection);
			return set;
		} else {
			// currently integers are compared as longs as to
			// prevent elasticsearch problems (integers are sent
			// instead of longs).
			Set convertedSet = new HashSet(initialCollection.size());
			initialCollection.removeAll(Collections.singleton(null));
			for (final Object curObject : initialCollection) {
				if (curObject instanceof Integer) {
					// Integers are widened to Long so that Integer and Long values can be compared
					// and deduplicated together, e.g. 5 and 5L end up as one entry.
					convertedSet.add(new Long((Integer) curObject));
				} else {
					convertedSet.add(curObject);
				}
			}

			// now sort it by hand
			TreeSet set = new TreeSet(Collections.reverseOrder());
			set.addAll(convertedSet);
			return set;
		}
	}

}
