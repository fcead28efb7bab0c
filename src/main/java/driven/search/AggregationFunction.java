/*
 * Describes an aggregation function by its name and an ordered map of parameter names to types,
 * built from alternating name and type arguments. Equality and hashing use both, so functions that
 * share a name but differ in parameters are not equal.
 */
package driven.search;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An aggregation function by name, with its parameters and their types in declared order, e.g.
 * new AggregationFunction("histogram", "field", ParamType.String, "interval", ParamType.Numeric).
 */
public class AggregationFunction {
    final String name;
    final Map<String, ParamType> params = new LinkedHashMap<>();

    public AggregationFunction(String name, Object... namesAndTypes) {
        this.name = name;
        // Reads the arguments in pairs. An odd count throws ArrayIndexOutOfBoundsException, and a
        // misplaced type throws ClassCastException. A repeated name keeps its first position but
        // takes the later type.
        for (int i = 0; i < namesAndTypes.length; i += 2) {
            params.put((String) namesAndTypes[i], (ParamType) namesAndTypes[i + 1]);
        }
    }

    public String getName() {
        return name;
    }

    public Map<String, ParamType> getParams() {
        return params;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        AggregationFunction that = (AggregationFunction) object;
        return Objects.equals(name, that.name) && Objects.equals(params, that.params);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, params);
    }

    @Override
    public String toString() {
        return name + params;
    }
}
