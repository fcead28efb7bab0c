/*
 * Serves the "ping" REST resource: a plain-text health check backed by ServerHealthReporter, and a
 * JSON summary built from the shared Dropwizard MetricRegistry. getMetrics seeds a map with zero
 * defaults, scans every registered metric by name suffix, overwrites the matching entries using
 * the three helpers at the bottom, and then derives an "other requests" count. The helpers turn
 * metrics that lack a count or rate into zeros, so the report never fails on a metric of an
 * unexpected type.
 */
package driven.server.rest;

import com.codahale.metrics.Counting;
import com.codahale.metrics.Metered;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.server.filter.metrics.RootMetricsFilter;
import driven.server.management.ServerHealthReporter;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Request scoped, so Guice builds one instance per HTTP request and injects the health reporter
 * and registry through the constructor.
 */
@Path("ping")
@RequestScoped
public class PingHandler {

  public static final String PING_PATH = "/ping";
  public static final String METRICS_SUBPATH = "/metrics";
  public static final String METRICS_PATH = "/ping/metrics";

  protected ServerHealthReporter serverHealthReporter;
  protected MetricRegistry metricRegistry;

  @Inject
  public PingHandler(ServerHealthReporter serverHealthReporter, MetricRegistry metricRegistry) {
    this.serverHealthReporter = serverHealthReporter;
    this.metricRegistry = metricRegistry;
  }

  @GET
  @Produces(MediaType.TEXT_PLAIN)
  public Response ping() {
    // A healthy server answers 200 with body "OK". Otherwise it answers 500 with no body, so a
    // monitor can rely on the status code alone.
    if (serverHealthReporter.isHealthy()) {
      return Response.ok("OK").build();
    }

    return Response.serverError().build();
  }

  /**
   * @return JSON map of server request counts and bulk indexing counts and rates
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path(METRICS_SUBPATH)
  public Response getMetrics() {

    // LinkedHashMap keeps insertion order, so the JSON lists keys in the order they are seeded
    // here. Seeding zeros means each of these keys is present even when no matching metric has
    // been registered yet.
    Map<String, Object> simpleMetrics = new LinkedHashMap<>();
    simpleMetrics.put("metricBulkPuts", 0L);
    simpleMetrics.put("metricBulkPutsMeanRate", 0.0);
    simpleMetrics.put("metricBulkPuts15MinRate", 0.0);
    simpleMetrics.put("metricBulkDocs", 0L);
    simpleMetrics.put("metricBulkDocsMeanRate", 0.0);
    simpleMetrics.put("metricBulkDocs15MinRate", 0.0);
    simpleMetrics.put("metricBulkDocSuccesses", 0L);
    simpleMetrics.put("metricBulkDocSuccessesMeanRate", 0.0);
    simpleMetrics.put("metricBulkDocSuccesses15MinRate", 0.0);
    simpleMetrics.put("metricBulkDocErrors", 0L);
    simpleMetrics.put("metricBulkDocErrorsMeanRate", 0.0);
    simpleMetrics.put("metricBulkDocErrors15MinRate", 0.0);

    simpleMetrics.put("metricTotalRequests", 0L);
    simpleMetrics.put("metricOkRequests", 0L);
    simpleMetrics.put("metricBadRequests", 0L);
    simpleMetrics.put("metricNotFoundRequests", 0L);
    simpleMetrics.put("metricServerErrorRequests", 0L);

    // MetricRegistry.getMetrics returns a map sorted by name. If several metric names end with the
    // same suffix, each match overwrites the entry, so the alphabetically last one wins.
    for (Map.Entry<String, Metric> entry : metricRegistry.getMetrics().entrySet()) {
      // Each name is checked against the branches in order and only the first matching suffix
      // applies, so the order matters if one suffix could also end another checked name.
      if (entry.getKey().endsWith(RootMetricsFilter.ROOT_METRICS_PREFIX + ".requests")) {
        simpleMetrics.put("metricTotalRequests", this.getMetricCount(entry.getValue()));
      } else if (entry.getKey().endsWith(RootMetricsFilter.ROOT_METRICS_PREFIX + ".responseCodes.ok")) {
        simpleMetrics.put("metricOkRequests", this.getMetricCount(entry.getValue()));
      } else if (entry.getKey().endsWith(RootMetricsFilter.ROOT_METRICS_PREFIX + ".responseCodes.badRequest")) {
        simpleMetrics.put("metricBadRequests", this.getMetricCount(entry.getValue()));
      } else if (entry.getKey().endsWith(RootMetricsFilter.ROOT_METRICS_PREFIX + ".responseCodes.notFound")) {
        simpleMetrics.put("metricNotFoundRequests", this.getMetricCount(entry.getValue()));
      } else if (entry.getKey().endsWith(RootMetricsFilter.ROOT_METRICS_PREFIX + ".responseCodes.serverError")) {
        simpleMetrics.put("metricServerErrorRequests", this.getMetricCount(entry.getValue()));
      } else if (entry.getKey().endsWith("rest.bulk.es.put.duration")) {
        simpleMetrics.put("metricBulkPuts", this.getMetricCount(entry.getValue()));
        simpleMetrics.put("metricBulkPutsMeanRate", this.getMetricMeanRate(entry.getValue()));
        simpleMetrics.put("metricBulkPuts15MinRate", this.getMetric15MinRate(entry.getValue()));
      } else if (entry.getKey().endsWith("rest.bulk.es.put.failed")) {
        simpleMetrics.put("metricBulkPutErrors", this.getMetricCount(entry.getValue()));
        simpleMetrics.put("metricBulkPutErrorsMeanRate", this.getMetricMeanRate(entry.getValue()));
        simpleMetrics.put("metricBulkPutErrors15MinRate", this.getMetric15MinRate(entry.getValue()));
      } else if (entry.getKey().endsWith("rest.bulk.es.put.doc.requested")) {
        simpleMetrics.put("metricBulkDocs", this.getMetricCount(entry.getValue()));
        simpleMetrics.put("metricBulkDocsMeanRate", this.getMetricMeanRate(entry.getValue()));
        simpleMetrics.put("metricBulkDocs15MinRate", this.getMetric15MinRate(entry.getValue()));
      } else if (entry.getKey().endsWith("rest.bulk.es.doc.succeeded")) {
        simpleMetrics.put("metricBulkDocSuccesses", this.getMetricCount(entry.getValue()));
        simpleMetrics.put("metricBulkDocSuccessesMeanRate", this.getMetricMeanRate(entry.getValue()));
        simpleMetrics
                .put("metricBulkDocSuccesses15MinRate", this.getMetric15MinRate(entry.getValue()));
      } else if (entry.getKey().endsWith("rest.bulk.es.doc.failed")) {
        simpleMetrics.put("metricBulkDocErrors", this.getMetricCount(entry.getValue()));
        simpleMetrics.put("metricBulkDocErrorsMeanRate", this.getMetricMeanRate(entry.getValue()));
        simpleMetrics.put("metricBulkDocErrors15MinRate", this.getMetric15MinRate(entry.getValue()));
      }
    }

    // The casts hold because the defaults are Long literals and getMetricCount returns Long. For
    // example, total 100, ok 80, bad 5, not found 3 and server error 2 give 100 - 80 - 5 - 3 - 2 =
    // 10 other requests.
    Long otherRequests = (Long)simpleMetrics.get("metricTotalRequests")
            - (Long)simpleMetrics.get("metricOkRequests")
            - (Long)simpleMetrics.get("metricBadRequests")
            - (Long)simpleMetrics.get("metricNotFoundRequests")
            - (Long)simpleMetrics.get("metricServerErrorRequests");
    simpleMetrics.put("metricOtherRequests", otherRequests);

    return Response.ok(simpleMetrics).build();
  }

  /**
   * Counters, meters, timers and histograms implement Counting. Any other metric, such as a gauge,
   * reports 0.
   */
  Long getMetricCount(Metric theMetric) {
    if (theMetric instanceof Counting) {
      return ((Counting) theMetric).getCount();
    }

    return 0L;
  }

  /**
   * Only Metered metrics (meters and timers) have rates. The mean rate is events per second since
   * the metric was created, and other metric types give 0.0.
   */
  Double getMetricMeanRate(Metric theMetric) {
    if (theMetric instanceof Metered) {
      return ((Metered) theMetric).getMeanRate();
    }

    return 0.0;
  }

  /**
   * Uses the same Metered check as the mean rate. The value is the exponentially weighted
   * fifteen-minute rate in events per second.
   */
  Double getMetric15MinRate(Metric theMetric) {
    if (theMetric instanceof Metered) {
      return ((Metered) theMetric).getFifteenMinuteRate();
    }

    return 0.0;
  }
}
