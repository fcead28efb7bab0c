/*
 * Builds metrics reporters. The Graphite and JMX builders delegate to Metrics with whatever
 * registry the caller passes. The Elasticsearch builder always reports Metrics.METRIC_REGISTRY,
 * with rates per second, durations in milliseconds and every metric let through by
 * MetricFilter.ALL.
 */
package driven.common.metrics;

import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.graphite.GraphiteReporter;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.metrics.ElasticsearchReporter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Builds the reporters that publish the metrics registry. */
public class MetricsReporters {
	private static final Logger LOG = LoggerFactory.getLogger(MetricsReporters.class);

	public static GraphiteReporter createGraphiteReporter(MetricRegistry metricRegistry, String monitoringHostname, int monitoringHostPort, String monitoringPrefix) {
		return Metrics.createGraphiteReporter(metricRegistry, monitoringHostname, monitoringHostPort, monitoringPrefix);
	}

	public static JmxReporter createJMXReporter(MetricRegistry metricRegistry) {
		return Metrics.createJMXReporter(metricRegistry);
	}

	/**
	 * Reports the shared registry to the Elasticsearch hosts ("host:port"); null when the reporter
	 * cannot be built.
	 */
	public static ElasticsearchReporter createElasticsearchReporter(String... hosts) {
		// An IOException from building is logged here rather than thrown, so the caller gets null
		// and must check for it before using the reporter.
		try {
			return ElasticsearchReporter.forRegistry(Metrics.METRIC_REGISTRY).hosts(hosts).convertRatesTo(TimeUnit.SECONDS)
					.convertDurationsTo(TimeUnit.MILLISECONDS).filter(MetricFilter.ALL).build();
		} catch (IOException e) {
			LOG.error("unable to create the elasticsearch metrics reporter", e);
			return null;
		}
	}
}
