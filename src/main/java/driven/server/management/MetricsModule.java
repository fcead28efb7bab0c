package driven.server.management;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.google.inject.AbstractModule;
import com.google.inject.Provider;

/**
 * Binds the shared metric and health check registries, registers the server's health check and
 * starts the metrics reporters.
 */
public class MetricsModule extends AbstractModule {

    private final MetricRegistry metricRegistry;
    private final HealthCheckRegistry healthCheckRegistry;

    public MetricsModule(MetricRegistry metricRegistry, HealthCheckRegistry healthCheckRegistry) {
        this.metricRegistry = metricRegistry;
        this.healthCheckRegistry = healthCheckRegistry;
    }

    @Override
    protected void configure() {
        bind(MetricRegistry.class).toInstance(metricRegistry);
        bind(HealthCheckRegistry.class).toInstance(healthCheckRegistry);
        bind(MetricsReporting.class).asEagerSingleton();

        // the registry outlives the web app: a web app started again replaces the check
        final Provider<ServerHealthReporter> reporter = getProvider(ServerHealthReporter.class);
        healthCheckRegistry.unregister("server");
        healthCheckRegistry.register("server", new HealthCheck() {
            @Override
            protected Result check() {
                return reporter.get().isHealthy() ? Result.healthy() : Result.unhealthy("indexes cannot be read");
            }
        });
    }
}
