/*
 * Base for queries. It holds a paging window given by a start offset and a maximum result count,
 * which default to 0 and RESULTS_MAX. Subclasses supply the result fields. Equality and hashing
 * look only at the paging window.
 */
package driven.common.es.query;

public abstract class Query {

    public static final int RESULTS_MAX = 1000000;
    public static final String[] EMPTY_FIELDS = new String[]{};

    protected int resultFrom = 0;
    protected int resultSize = RESULTS_MAX;

    protected Query() {
    }

    protected Query(int resultFrom, int resultsize) {
        this.resultFrom = resultFrom;
        this.resultSize = resultsize;
    }

    protected void setResultFrom(int resultFrom) {
        this.resultFrom = resultFrom;
    }

    public int getResultFrom() {
        return resultFrom;
    }

    protected void setResultSize(int resultSize) {
        this.resultSize = resultSize;
    }

    public int getResultSize() {
        return resultSize;
    }

    public abstract String[] getResultFields();


    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof Query)) return false;

        Query query = (Query) object;

        // Subclass state is ignored here unless a subclass overrides equals.
        if (resultSize != query.resultSize || resultFrom != query.resultFrom) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // The sum agrees with equals, but different windows can collide; for example, (0,10) and
        // (10,0) both hash to 10.
        return resultFrom + resultSize;
    }
}
