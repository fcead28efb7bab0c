package driven.common.es.client.core.search;

import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.QueryBuilder;

/** A visitor that leaves an Elasticsearch filter and query behind; either may be null. */
public interface ESVisitor {
    FilterBuilder getFilterBuilder();

    QueryBuilder getQueryBuilder();
}
