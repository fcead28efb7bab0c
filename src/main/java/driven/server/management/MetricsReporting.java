/*
 * Guava service that starts Graphite, Elasticsearch and JMX reporters over the injected
 * MetricRegistry, each one only when its DrivenProps flag is on. The constructor calls startAsync,
 * so doStart runs as soon as the object is built. When at least one reporter starts, a shutdown
 * hook stops the service, and doStop closes whichever reporters were created.
 */
package driven.server.management;

import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.graphite.GraphiteReporter;
import com.google.common.util.concurrent.AbstractService;
import com.google.inject.Inject;

import driven.common.DrivenProps;
import driven.common.metrics.MetricsReporters;
import driven.common.util.ThrowableUtil;

import java.io.Closeable;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.metrics.ElasticsearchReporter;

import static driven.common.util.logging.DrivenLogger.LOG;

public class MetricsReporting extends AbstractService {

    protected DrivenProps drivenProps;
    protected MetricRegistry metricRegistry;

    protected GraphiteReporter graphiteReporter;
    protected JmxReporter jmxReporter;
    protected ElasticsearchReporter elasticsearchReporter;

    @Inject
    public MetricsReporting(DrivenProps drivenProps, MetricRegistry metricRegistry) {

        this.drivenProps = drivenProps;
        this.metricRegistry = metricRegistry;

        // The service starts as part of construction, so callers never start it themselves.
        startAsync();
    }

    @Override
    protected void doStart() {
        ////////////////////////////
        // Graphite reporting
        ////////////////////////////
        boolean started = initializeGraphiteReporter();

        ////////////////////////////
        // Elastic search reporting
        ////////////////////////////
        started |= initializeElasticsearchReporter();

        ////////////////////////////
        // JMX reporting
        ////////////////////////////
        started |= initializeJmxReporter();

        // Because started is combined with |=, every initializer runs regardless of earlier
        // results, and started is true when at least one reporter came up.
        if (started) {
            // we have started something, add a shutdown hook to make sure the reporters are stopped
            Runtime.getRuntime().addShutdownHook(new Thread("metrics-shutdown") {
                @Override
                public void run() {
                    try {
                        stopAsync();
                        // Waits at most 5 seconds for doStop to finish; any failure, including the
                        // timeout, is swallowed so JVM shutdown continues.
                        awaitTerminated(5L, TimeUnit.SECONDS);
                    } catch (Throwable ignored) {}
                }
            });
        }
        // Called even when no reporter started, so the service still reaches the running state
        // with nothing active.
        notifyStarted();
    }

    @Override
    protected void doStop() {

        // Reporters that were never initialized are null and skipped. Each close is tried
        // separately, so one failing close does not prevent the others, and notifyStopped always
        // follows unless a VM error is rethrown.
        for (Closeable closeable : new Closeable[]{jmxReporter, graphiteReporter, elasticsearchReporter}) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (Throwable e){
                ThrowableUtil.propagateIfVME(e);
            }
        }
        notifyStopped();
    }

    protected boolean initializeGraphiteReporter() {

        if (!drivenProps.isGraphiteMonitoringEnabled()) {
            LOG.info("graphite monitoring is not enabled");
            return false;
        }

        final String monitoringHostname = drivenProps.getGraphiteMonitoringHostname();
        final Integer monitoringHostPort = drivenProps.getGraphiteMonitoringHostPort();
        LOG.info("graphite monitoring is enabled, data will be sent to {}:{}", monitoringHostname, monitoringHostPort);

        final String monitoringPrefix = drivenProps.getMonitoringPrefix();
        final Long monitoringIntervalSeconds = drivenProps.getMonitoringIntervalSeconds();

        graphiteReporter = MetricsReporters.createGraphiteReporter(metricRegistry, monitoringHostname, monitoringHostPort, monitoringPrefix);

        // Runs on the configured interval, in seconds; this interval is shared with the
        // Elasticsearch reporter.
        graphiteReporter.start(monitoringIntervalSeconds, TimeUnit.SECONDS);

        return true;
    }

    protected boolean initializeJmxReporter() {
        if (!drivenProps.isJMXMonitoringEnabled()) {
            LOG.info("JMX monitoring is not enabled");
            return false;
        }

        LOG.info("JMX monitoring is enabled");

        jmxReporter = MetricsReporters.createJMXReporter(metricRegistry);
        jmxReporter.start();
        return true;
    }

    protected boolean initializeElasticsearchReporter() {
        if (!drivenProps.isElasticsearchMonitoringEnabled()) {
            LOG.info("Elasticsearch monitoring is not enabled");
            return false;
        }

        LOG.info("Elasticsearch monitoring is enabled");

        String hostString = drivenProps.getElasticsearchMonitoringHosts();
        // With no hosts configured, a single local host is used.
        if (hostString == null) hostString = "localhost";
        final String[] hosts = hostString.split(",");
        // ensure the host entries have port specifications
        for (int i = 0; i < hosts.length; i++) {
            final String host = hosts[i];
            // Any entry not ending in ":digits" gets port 9200, so "es1,es2:9300" becomes
            // "es1:9200" and "es2:9300".
            if (!host.matches(".*:(\\d+)")) {
                hosts[i] = host + ":9200";
            }
        }
        elasticsearchReporter = MetricsReporters.createElasticsearchReporter(hosts);

        // A null reporter from the factory counts as not started, and nothing is scheduled.
        if (elasticsearchReporter == null) {
            return false;
        }

        elasticsearchReporter.start(drivenProps.getMonitoringIntervalSeconds(), TimeUnit.SECONDS);
        return true;
    }
}
