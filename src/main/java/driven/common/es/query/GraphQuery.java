/*
 * Reads graph options from a request's multivalued parameter map. Each getter looks its parameter
 * up when called, so an invalid enum name fails only when that getter runs. Single-valued options
 * use only the first value. edgeType and stepId keep all their values in request order, with
 * duplicates dropped.
 */
package driven.common.es.query;

import driven.management.meta.GraphType;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

/**
 * The graph of one flow document, read from request parameters: graphType (default element),
 * edgeType (repeatable), logicalFilter, retainTerminalEdgeType and stepId (repeatable).
 */
public class GraphQuery extends Query {
    public static final String PARAM_GRAPH_TYPE = "graphType";
    public static final String PARAM_EDGE_TYPE = "edgeType";
    public static final String PARAM_LOGICAL_FILTER = "logicalFilter";
    public static final String PARAM_RETAIN_TERMINAL_EDGE_TYPE = "retainTerminalEdgeType";
    public static final String PARAM_STEP_ID = "stepId";

    private final String id;
    private final MultivaluedMap<String, String> params;

    public GraphQuery(String id, MultivaluedMap<String, String> params) {
        this.id = id;
        this.params = params;
    }

    /**
     * The one flow id, wrapped as an immutable one-element collection.
     */
    public Collection<String> getIDs() {
        return Collections.singleton(id);
    }

    public GraphType getType() {
        String type = params.getFirst(PARAM_GRAPH_TYPE);
        // GraphType.valueOf is case-sensitive and throws IllegalArgumentException on a name that
        // is not in the enum.
        return type == null ? GraphType.element : GraphType.valueOf(type);
    }

    /** Null when none are given, so the client uses the type and its children. */
    public Set<GraphType> getEdgeTypes() {
        List<String> types = params.get(PARAM_EDGE_TYPE);
        // A missing parameter gives null, but a present and empty list gives an empty set.
        if (types == null)
            return null;
        Set<GraphType> result = new LinkedHashSet<>();
        for (String type : types)
            result.add(GraphType.valueOf(type));
        return result;
    }

    public Boolean getLogicalFilter() {
        String value = params.getFirst(PARAM_LOGICAL_FILTER);
        // Boolean.valueOf is true only for "true", ignoring case. Any other value, such as "yes",
        // gives false; a missing parameter gives null.
        return value == null ? null : Boolean.valueOf(value);
    }

    public GraphType getRetainTerminalEdgeType() {
        String type = params.getFirst(PARAM_RETAIN_TERMINAL_EDGE_TYPE);
        return type == null ? null : GraphType.valueOf(type);
    }

    public Set<String> getStepIds() {
        List<String> ids = params.get(PARAM_STEP_ID);
        return ids == null ? null : new LinkedHashSet<>(ids);
    }

    @Override
    public String[] getResultFields() {
        // A graph query asks for no source fields.
        return EMPTY_FIELDS;
    }
}
