package driven.common.es.query.search;

import driven.common.es.query.PlannableQuery;

/**
 * a query planner takes a query of type Q and creates a Plan of type P
 * 
 * 
 * @param <Q>
 *            the query type
 * @param <P>
 *            the plan type
 */
public abstract class QueryPlanner<Q extends PlannableQuery, P extends QueryPlan> {

	/**
	 * returning a plan to process a query
	 * 
	 * @param query
	 * @return
	 */
	public abstract P plan(Q query);
}
