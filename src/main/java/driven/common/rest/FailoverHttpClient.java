/*
 * Sends an HTTP request to the active host of a FailoverHosts and moves to the next host when the
 * request throws or returns a status that does not count as a live server. execute makes one
 * attempt per host through executeOrFailover, which either returns a response, advances the hosts
 * and returns null, or throws FailoverExhaustedException on the final attempt. Every attempt
 * builds a fresh HttpClient over one shared pooling connection manager, with interceptors that
 * request gzip and unpack gzip bodies. Idle pooled connections are closed after each failed
 * attempt.
 */
package driven.common.rest;

import driven.common.util.HttpUtil;
import driven.common.util.logging.DrivenLogger;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.config.SocketConfig;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class FailoverHttpClient {

    /**
     * Milliseconds to wait for a connection lease from the pool; used as the request config's
     * connection request timeout.
     */
    public static final int DEFAULT_CONNECTION_REQUEST_TIMEOUT = 10_000;

    /**
     * Pooled connection limit per route, so per target host, applied to the shared connection
     * manager.
     */
    public static final int DEFAULT_MAX_CONNECTIONS_PER_ROUTE = 5;

    /**
     * Shared by every client getHttpClient builds, so the pool and its per-route limit span all
     * requests; shutdown closes it.
     */
    private final PoolingHttpClientConnectionManager connectionManager;
    private final int connectionTimeout;
    private final int connectionRequestTimeout;

    public FailoverHttpClient() {
        // Defaults are a 7000 ms socket read timeout, a 5000 ms connect timeout, a 10000 ms pool
        // wait and 5 connections per route.
        this(7_000, 5_000, DEFAULT_CONNECTION_REQUEST_TIMEOUT, DEFAULT_MAX_CONNECTIONS_PER_ROUTE);
    }

    public FailoverHttpClient(int socketTimeout, int connectionTimeout) {
        this(socketTimeout, connectionTimeout, DEFAULT_CONNECTION_REQUEST_TIMEOUT, DEFAULT_MAX_CONNECTIONS_PER_ROUTE);
    }

    public FailoverHttpClient(int socketTimeout, int connectionTimeout, int connectionRequestTimeout,
        int maxConnectionsPerRoute) {
        this.connectionTimeout = connectionTimeout;
        this.connectionRequestTimeout = connectionRequestTimeout;
        this.connectionManager = new PoolingHttpClientConnectionManager();
        this.connectionManager.setDefaultMaxPerRoute(maxConnectionsPerRoute);
        // The socket timeout lives in the pool's socket config, while the connect and pool-wait
        // timeouts are applied per request in getHttpClient.
        this.connectionManager.setDefaultSocketConfig(
            SocketConfig.custom().setSoTimeout(socketTimeout).build());
    }

    public void shutdown() {
        if (connectionManager != null)
            connectionManager.shutdown();
    }

    protected HttpClient getHttpClient() {
        return HttpClientBuilder.create().
            setConnectionManager(connectionManager).
            setDefaultRequestConfig(RequestConfig.custom().
                setConnectTimeout(connectionTimeout).
                setConnectionRequestTimeout(connectionRequestTimeout).
                build()).
            addInterceptorFirst(new GZIPRequestInterceptor()).
            addInterceptorFirst(new GZIPResponseInterceptor()).
            build();
    }

    /**
     * The loop counter counts attempts, not list positions. With 3 hosts, failures at attempts 0
     * and 1 each advance the active host, and a failure at attempt 2 throws
     * FailoverExhaustedException.
     */
    public HttpResponse execute(FailoverHosts hosts, HttpRequest request) throws FailoverExhaustedException {
        for (int i = 0; i < hosts.getHostCount(); ++i) {
            HttpResponse response = executeOrFailover(i, hosts, request);
            if (response != null)
                return response;
        }
        // With a count of at least one, the final attempt either returns a response or throws, so
        // leaving the loop means that attempt never ran.
        throw new IllegalStateException("unhandled failover condition");
    }

    protected HttpResponse executeOrFailover(int index, FailoverHosts hosts, HttpRequest request)
        throws FailoverExhaustedException {
        HttpResponse response;
        HttpHost activeHost = hosts.getActiveHost();
        Exception toHandle;

        try {
            response = execute(activeHost, request);
            int responseStatus = response.getStatusLine().getStatusCode();

            // A 503 that carries Retry-After is handed back as a reachable server asking for a
            // later retry, not treated as a reason to fail over.
            if (HttpUtil.httpCodeShowsServerIsAvailable(responseStatus)
                || responseStatus == 503 && response.containsHeader("Retry-After")) {
                return response;
            }
            else {
                toHandle = new IOException(
                    String.format("send request failed. HTTP code %s: %s", responseStatus,
                        response.getStatusLine().getReasonPhrase()));
                // Draining the body releases the connection to the pool before the next host is
                // tried.
                EntityUtils.consumeQuietly(response.getEntity());
            }
        }
        catch (Exception e) {
            toHandle = e;
        }

        // Runs after every failure, including the final one, so later requests open fresh
        // connections instead of reusing pooled ones.
        resetConnections();

        // The attempt index, not the host position, decides exhaustion. For example, index 2 of 3
        // hosts throws with the full host list and the last cause.
        if (hosts.getHostCount() == index + 1)
            throw new FailoverExhaustedException(
                "failed connecting to host(s): " + hosts.list + ": " + toHandle.getMessage(), toHandle);

        // Returning null tells execute or performHandshake to retry against the new active host.
        hosts.nextHost();
        DrivenLogger.LOG.warn("failing over {} -> {}", activeHost, hosts.getActiveHost());
        return null;
    }

    public HttpResponse execute(HttpHost host, HttpRequest request) throws IOException {
        return getHttpClient().execute(host, request);
    }

    protected void resetConnections() {
        connectionManager.closeExpiredConnections();
        // An idle time of zero closes every connection currently idle in the pool. Leased
        // connections are left alone.
        connectionManager.closeIdleConnections(0, TimeUnit.SECONDS);
    }

    static class GZIPRequestInterceptor implements HttpRequestInterceptor {

        public void process(final HttpRequest request, final HttpContext context)
            throws HttpException, IOException {
            // A caller-supplied Accept-Encoding is kept. Gzip is only asked for when none is set.
            if (!request.containsHeader("Accept-Encoding")) {
                request.addHeader("Accept-Encoding", "gzip");
            }
        }
    }

    static class GZIPResponseInterceptor implements HttpResponseInterceptor {

        public void process(final HttpResponse response, final HttpContext context)
            throws HttpException, IOException {
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                final Header ceheader = entity.getContentEncoding();
                if (ceheader != null) {
                    final HeaderElement[] codecs = ceheader.getElements();
                    for (int i = 0; i < codecs.length; ++i) {
                        // Content-Encoding may list several codings. The first one named gzip, in
                        // any case, wraps the entity for decompression, and the loop stops there.
                        if (codecs[i].getName().equalsIgnoreCase("gzip")) {
                            response.setEntity(new GzipDecompressingEntity(response.getEntity()));
                            return;
                        }
                    }
                }
            }
        }

    }

}
