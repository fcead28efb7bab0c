package driven.search.query;

/**
 * Builds the text of a query clause, a field clause or clauses joined by an operator.
 */
public interface LogicalOpBuilder {

    String build();
}
