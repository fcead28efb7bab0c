package driven.search;

/**
 * The aggregation functions a request may name in its "agg:" clauses.
 */
public abstract class Aggregation {

    public abstract AggregationFunction[] getAggregations();
}
