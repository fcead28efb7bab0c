package driven.common.es.client.core.search;

import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * Joins the filters and queries of two sides of a boolean node; a null side drops out, so two
 * nulls give null.
 */
public class ESUtil {
    public static FilterBuilder and(FilterBuilder lhs, FilterBuilder rhs) {
        return lhs == null ? rhs : rhs == null ? lhs : FilterBuilders.boolFilter().must(lhs).must(rhs);
    }

    public static FilterBuilder or(FilterBuilder lhs, FilterBuilder rhs) {
        return lhs == null ? rhs : rhs == null ? lhs : FilterBuilders.boolFilter().should(lhs).should(rhs);
    }

    public static QueryBuilder and(QueryBuilder lhs, QueryBuilder rhs) {
        return lhs == null ? rhs : rhs == null ? lhs : QueryBuilders.boolQuery().must(lhs).must(rhs);
    }

    public static QueryBuilder or(QueryBuilder lhs, QueryBuilder rhs) {
        return lhs == null ? rhs : rhs == null ? lhs : QueryBuilders.boolQuery().should(lhs).should(rhs);
    }
}
