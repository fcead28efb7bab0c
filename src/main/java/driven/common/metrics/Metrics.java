/*
 * Keeps one process-wide metric registry and health-check registry, returns counters, timers and
 * meters from the shared registry by name, and builds JMX, console and Graphite reporters that
 * report rates per second and durations in milliseconds. Each reporter factory has a short form
 * that passes the shared registry; passing any other registry still works but logs a warning
 * first. Looking up a name creates the metric on first use and returns the same instance
 * afterwards.
 */
package driven.common.metrics;

import com.codahale.metrics.ConsoleReporter;
import com.codahale.metrics.Counter;
import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.codahale.metrics.graphite.Graphite;
import com.codahale.metrics.graphite.GraphiteReporter;
import com.codahale.metrics.health.HealthCheckRegistry;

import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Metrics {
	private static final Logger LOG = LoggerFactory.getLogger(Metrics.class);

	/** must be used by all implementations to ensure that the values are shown */
	public final static MetricRegistry METRIC_REGISTRY = new MetricRegistry();
	public final static HealthCheckRegistry HEALTH_CHECK_REGISTRY = new HealthCheckRegistry();

	public static JmxReporter createJMXReporter() {
		return createJMXReporter(METRIC_REGISTRY);
	}

	/**
	 * returns a construction for a new JMXReporter
	 * 
	 * @param metricRegistry
	 * @return
	 */
	public static JmxReporter createJMXReporter(MetricRegistry metricRegistry) {
		assertSame(metricRegistry);
		// The reporter is only built here, not started, so the caller must call start() before
		// anything is exposed over JMX.
		return JmxReporter.forRegistry(metricRegistry).convertRatesTo(TimeUnit.SECONDS).convertDurationsTo(TimeUnit.MILLISECONDS).filter(MetricFilter.ALL).build();
	}

	public static ConsoleReporter.Builder createConsoleReporter() {
		return createConsoleReporter(METRIC_REGISTRY);
	}

	/**
	 * returns a construction for a new ConsoleReporter
	 * 
	 * @param metricRegistry
	 * @return
	 */
	public static ConsoleReporter.Builder createConsoleReporter(MetricRegistry metricRegistry) {
		assertSame(metricRegistry);
		// Returns the builder rather than a reporter, so the caller can still adjust it and must
		// call build() and then start with a period.
		return ConsoleReporter.forRegistry(metricRegistry).convertRatesTo(TimeUnit.SECONDS).convertDurationsTo(TimeUnit.MILLISECONDS).formattedFor(Locale.ENGLISH);
	}

	public static GraphiteReporter createGraphiteReporter(String monitoringHostname, int monitoringHostPort, String monitoringPrefix) {
		return createGraphiteReporter(METRIC_REGISTRY, monitoringHostname, monitoringHostPort, monitoringPrefix);
	}

	/**
	 * returns a construction for a new GraphiteReporter
	 * 
	 * @param metricRegistry
	 * @return
	 */
	public static GraphiteReporter createGraphiteReporter(MetricRegistry metricRegistry, String monitoringHostname, int monitoringHostPort, String monitoringPrefix) {
		assertSame(metricRegistry);
		// The socket address tries to resolve the host at once; a port outside 0 to 65535 throws
		// IllegalArgumentException before any reporter is built.
		final Graphite graphite = new Graphite(new InetSocketAddress(monitoringHostname, monitoringHostPort));
		return GraphiteReporter.forRegistry(metricRegistry).prefixedWith(monitoringPrefix).convertRatesTo(TimeUnit.SECONDS).convertDurationsTo(TimeUnit.MILLISECONDS).filter(MetricFilter.ALL)
				.build(graphite);
	}

	public static Counter getCounter(String name) {
		return METRIC_REGISTRY.counter(name);
	}

	public static Counter getServerCounter(String name) {
		return METRIC_REGISTRY.counter("driven.metrics.timer." + name);
	}

	public static Timer getTimer(String name) {
		return METRIC_REGISTRY.timer(name);
	}

	public static Timer getServerTimer(String name) {
		return METRIC_REGISTRY.timer("driven.metrics.timer." + name);
	}

	public static Meter getMeter(String name) {
		return METRIC_REGISTRY.meter(name);
	}

	public static Meter getServerMeter(String name) {
		// The name gets a fixed prefix; for example, "hits" is registered as
		// "driven.metrics.meter.hits".
		return METRIC_REGISTRY.meter("driven.metrics.meter." + name);
	}

	public static String getServerPrefix() {
		return "driven.server";
	}

	/**
	 * Joins the parts with dots, so ("driven", "server", "x") gives "driven.server.x"; no
	 * arguments give an empty string.
	 */
	public static String format(String... names) {
		return String.join(".", names);
	}

	private static void assertSame(MetricRegistry metricRegistry) {
		// Compares by identity, so a second registry with identical contents still causes the
		// warning.
		if (metricRegistry == METRIC_REGISTRY) {
			return;
		}

		// a separate registry is allowed, but its values are not linked
		// with the shared registry
		LOG.warn("using multiple instances of the MetricsRegistry");
	}

}
