package driven.common.util;

import java.util.HashMap;

/** A HashMap whose get answers a default value for a key it does not hold. */
public class DefaultMap<K, V> extends HashMap<K, V> {
    private final V defaultValue;

    public DefaultMap(V defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public V get(Object key) {
        return getOrDefault(key, defaultValue);
    }
}
