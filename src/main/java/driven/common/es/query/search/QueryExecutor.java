package driven.common.es.query.search;

/**
 * Facilitates execution of an underlying query.
 *
 * @param <P> Parameter for this query
 * @param <R> Return types
 */
public interface QueryExecutor<P, R> {
    /**
     * The entity name is passed alongside the parameter so one executor can serve queries against
     * different entity types.
     */
    R execute(String entityName, P queryParameter);
}
