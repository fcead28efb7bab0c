package driven.search.builder;

import driven.search.ast.RequestNode;

/**
 * Turns a parsed request into something else, e.g. an Elasticsearch query or a map of fields.
 */
public interface Builder<T> {

    T build(RequestNode requestNode);
}
