/*
 * Declares the aggregation functions a field search accepts: terms, sum, avg, min, max and stats
 * each take one string "field" parameter, and histogram also takes a numeric "interval".
 */
package driven.common.search.parser;

import driven.search.Aggregation;
import driven.search.AggregationFunction;
import driven.search.ParamType;

public class FieldAggregation extends Aggregation {
	@Override
	public AggregationFunction[] getAggregations() {
		// A fresh array is built on each call, so callers never share or alter one instance.
		return new AggregationFunction[] { new AggregationFunction("terms", "field", ParamType.String),
			new AggregationFunction("sum", "field", ParamType.String),
			new AggregationFunction("avg", "field", ParamType.String), new AggregationFunction("min", "field", ParamType.String),
			new AggregationFunction("max", "field", ParamType.String), new AggregationFunction("stats", "field", ParamType.String),
			new AggregationFunction("histogram", "field", ParamType.String, "interval", ParamType.Numeric), };
	}
}
