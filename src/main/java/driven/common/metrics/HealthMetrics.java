package driven.common.metrics;

import com.codahale.metrics.health.HealthCheckRegistry;

/** The health checks of the server: the same registry Metrics holds. */
public class HealthMetrics {
	public final static HealthCheckRegistry HEALTH_CHECK_REGISTRY = Metrics.HEALTH_CHECK_REGISTRY;
}
