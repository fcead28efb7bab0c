package driven.common.datamodel.graph;

import driven.management.meta.GraphType;

import java.io.PrintStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Writes a stored element graph (vertices and edges) in one output format. */
public abstract class GraphFormatFactory {

    public abstract void writeGraph(Map<String, Object> rootModel, GraphType renderType, PrintStream outputStream);

    /** The list under key, empty when there is none. */
    @SuppressWarnings("unchecked")
    protected <T> List<T> getList(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? Collections.<T>emptyList() : (List<T>) value;
    }

    protected List<String> getStringList(Map<String, Object> map, String key) {
        return getList(map, key);
    }

    /** The map under key, or null. */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> getMap(Map<String, Object> map, String key) {
        return (Map<String, Object>) map.get(key);
    }
}
