package driven.common.es.query;

import driven.common.es.query.search.QueryPlan;
import driven.common.es.query.search.QueryPlanner;

public abstract class PlannableQuery<P extends PlannableQuery> extends Query {

    //   F A C T O R I E S
    //-------------------------------------------
    public <T extends QueryPlan> T createQueryPlan(QueryPlanner<P, T> queryPlanner) {
        // Unchecked cast: subclasses must declare P as their own type for this to hold.
        return queryPlanner.plan((P)this);
    }
}
