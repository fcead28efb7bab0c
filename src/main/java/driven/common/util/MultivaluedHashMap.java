/*
 * A HashMap from each key to a list of values that fulfils the JAX-RS MultivaluedMap contract. add
 * appends to a key's list or creates the list through putSingle, and both addAll overloads feed
 * their values through add. The nested string variant and the static factories build string maps,
 * converting values with toString and returning the map for chaining.
 */
package driven.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

public class MultivaluedHashMap<K,V> extends HashMap<K, List<V>> implements MultivaluedMap<K, V> {

  public static class MultivaluedStringHashMap extends MultivaluedHashMap<String, String> {
    public MultivaluedStringHashMap addString(String key, Object value) {
      this.add(key, value.toString());
      return this;
    }

    public MultivaluedStringHashMap addStrings(String key, Object[] values) {
      for (Object val : values) {
        this.add(key, val.toString());
      }
      return this;
    }

    public MultivaluedStringHashMap addStrings(String key, Collection values) {
      for (Object val : values) {
        this.add(key, val.toString());
      }
      return this;
    }
  }

  ///////////////////////////
  // static factory methods
  ///////////////////////////

  public static MultivaluedStringHashMap getStringMap() { return new MultivaluedStringHashMap(); }

  public static MultivaluedStringHashMap makeStringMap(String key, String... vals) {
    MultivaluedStringHashMap map = new MultivaluedStringHashMap();
    for (String val : vals) {
      map.add(key, val);
    }
    return map;
  }

  public static MultivaluedStringHashMap makeStringMap(String key, Collection<String> vals) {
    MultivaluedStringHashMap map = new MultivaluedStringHashMap();
    map.addAll(key, vals);
    return map;
  }

  @Override
  public void putSingle(K key, V value) {
    // Replaces any existing list for the key, so earlier values are dropped; add calls this only
    // for keys not yet present.
    List<V> l = new ArrayList<V>();
    l.add(value);
    this.put(key, l);
  }

  @Override
  public void add(K key, V value) {
    if (this.containsKey(key)) {
      this.get(key).add(value);
    } else {
      this.putSingle(key, value);
    }
  }

  @Override
  public V getFirst(K key) {
    // Returns null for absent keys; a present key is expected to hold at least one value, since
    // get(0) on an empty list throws.
    if (!this.containsKey(key)) return null;
    return this.get(key).get(0);
  }

  public void addAll(Map<K, List<V>> map) {
    for (Map.Entry<K, List<V>> entry : map.entrySet()) {
      addAll(entry.getKey(), entry.getValue());
    }
  }

  public void addAll(final K key, Collection<V> collection) {
    for (V value : collection) {
      this.add(key, value);
    }
  }
}
