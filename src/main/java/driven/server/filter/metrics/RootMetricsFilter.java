/*
 * Follows the same pattern as the other metric filters, using the root segment; PARAMS carries
 * NAME_PREFIX as the name-prefix init parameter that InstrumentedFilter uses to name its metrics.
 */
package driven.server.filter.metrics;

import com.codahale.metrics.servlet.InstrumentedFilter;
import com.google.inject.Singleton;

import driven.common.metrics.Metrics;
import driven.common.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

@Singleton
public class RootMetricsFilter extends InstrumentedFilter
{
    public static final String METRIC_ROOT      = "servlet";
    public static final String ROOT             = "root";
    /**
     * Built from the same two parts as NAME_PREFIX, but without the server prefix.
     */
    public static final String ROOT_METRICS_PREFIX = StringUtil.join('.', METRIC_ROOT, ROOT);

    public static final String NAME_PREFIX = Metrics.format(Metrics.getServerPrefix(), METRIC_ROOT, ROOT);

    public static final Map<String, String> PARAMS = new HashMap<>();

    static
    {
        PARAMS.put("name-prefix", NAME_PREFIX);
    }
}
