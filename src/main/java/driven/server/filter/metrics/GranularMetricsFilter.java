/*
 * Times granular servlet requests under the server prefix plus servlet and granular; PARAMS passes
 * that as the name-prefix init parameter InstrumentedFilter names its metrics with.
 */
package driven.server.filter.metrics;

import com.codahale.metrics.servlet.InstrumentedFilter;
import com.google.inject.Singleton;

import driven.common.metrics.Metrics;

import java.util.HashMap;
import java.util.Map;

@Singleton
public class GranularMetricsFilter extends InstrumentedFilter
{
    public static final String NAME_PREFIX = Metrics.format(Metrics.getServerPrefix(), "servlet", "granular");

    public static final Map<String,String> PARAMS = new HashMap<>();
    static
    {
        PARAMS.put("name-prefix", NAME_PREFIX);
    }
}
