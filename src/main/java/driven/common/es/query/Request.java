package driven.common.es.query;

/** Carries a query to a client call. */
public class Request<Q extends Query> {
    private final Q query;

    public Request(Q query) {
        this.query = query;
    }

    public Q getQuery() {
        return query;
    }
}
