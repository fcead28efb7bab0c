package driven.common.util;

import com.google.common.collect.Iterables;

import java.util.Map;

public class CollectUtil {

    /** The first element, or null when there is none. */
    public static <T> T first(Iterable<T> iterable) {
        return Iterables.getFirst(iterable, null);
    }

    /** Merges source into target: nested maps present in both are merged, other values replace. */
    @SuppressWarnings("unchecked")
    public static Map deepMerge(Map target, Map source) {
        for (Object entry : source.entrySet()) {
            Object key = ((Map.Entry) entry).getKey();
            Object value = ((Map.Entry) entry).getValue();
            Object present = target.get(key);
            if (present instanceof Map && value instanceof Map)
                deepMerge((Map) present, (Map) value);
            else
                target.put(key, value);
        }
        return target;
    }
}
