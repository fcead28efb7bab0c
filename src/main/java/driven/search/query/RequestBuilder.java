/*
 * Collects a root search, any number of aggregations and a field list, then writes them in that
 * fixed order, separated by spaces, as one query string. Builder methods return either this or the
 * nested builder they create, so callers chain calls and then call build once at the end.
 */
package driven.search.query;

import driven.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the text of a search request from code, for the query parser to read: the root search,
 * then aggregations and the fields to return.
 */
public class RequestBuilder {

    /**
     * Builds "agg:( name:( function:( param:value ... ) ) )".
     */
    public static class AggregationBuilder {
        final String name;
        final String function;
        final List<String> params = new ArrayList<>();

        AggregationBuilder(String name, String function) {
            this.name = name;
            this.function = function;
        }

        /**
         * The value is appended through string concatenation, so addParam("size", 10) adds
         * "size:10"; parameters keep the order they were added in.
         */
        public AggregationBuilder addParam(String name, Object value) {
            params.add(name + ":" + value);
            return this;
        }

        String build() {
            return "agg:( " + name + ":( " + function + ":( " + StringUtil.join(params, " ") + " ) ) )";
        }
    }

    RootSearchBuilder rootSearch;
    final List<AggregationBuilder> aggregations = new ArrayList<>();
    final List<String> fields = new ArrayList<>();

    public RequestBuilder fields(String... fields) {
        return fields(Arrays.asList(fields));
    }

    public RequestBuilder fields(List<String> fields) {
        this.fields.addAll(fields);
        return this;
    }

    public RootSearchBuilder rootSearch(String type) {
        rootSearch = new RootSearchBuilder(type);
        return rootSearch;
    }

    public AggregationBuilder aggregation(String name, String function) {
        AggregationBuilder aggregation = new AggregationBuilder(name, function);
        aggregations.add(aggregation);
        return aggregation;
    }

    public String build() {
        // rootSearch must have been called before build, since the text starts from it; a second
        // call to rootSearch replaces the first, dropping its clauses.
        StringBuilder builder = new StringBuilder(rootSearch.build());
        for (AggregationBuilder aggregation : aggregations) {
            builder.append(' ').append(aggregation.build());
        }
        // An empty field list adds nothing; otherwise the fields are joined with commas, as in "
        // fields:name,status".
        if (!fields.isEmpty()) {
            builder.append(" fields:").append(StringUtil.join(fields, ","));
        }
        return builder.toString();
    }
}
