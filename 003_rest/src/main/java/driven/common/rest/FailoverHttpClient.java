/*
 * Sends HTTP requests through one shared pool of Apache HttpClient connections and fails over
 * across the hosts of a FailoverHosts. Each request gets a new client built on that pool, with
 * interceptors that ask for gzip and unpack gzip replies. The multi-host execute tries the active
 * host, treats exceptions and unaccepted status codes alike, clears the pool and advances the host
 * until one succeeds or the attempts run out. Call shutdown once the object is no longer needed,
 * to close the pool.
 */
package driven.common.rest;

import driven.management.util.HttpUtil;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FailoverHttpClient
{
    static final Logger LOG = LoggerFactory.getLogger(FailoverHttpClient.class);

    private final PoolingHttpClientConnectionManager connectionManager;
    /**
     * Despite its name, this value is used only as the connection request timeout, meaning how
     * long a request waits to lease a connection from the pool.
     */
    private int connectionTimeout;

    public FailoverHttpClient()
    {
        // Defaults are a 10000 ms socket read timeout, a 10000 ms pool lease timeout and 5
        // connections per route.
        this(10000, 10000, 5);
    }


    public FailoverHttpClient(final int socketTimeout, int connectionTimeout, final int maxConnectionsPerRoute)
    {
        this.connectionTimeout = connectionTimeout;
        connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setDefaultMaxPerRoute(maxConnectionsPerRoute);
        connectionManager.setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(socketTimeout).build());
    }


    public void shutdown()
    {
        if (connectionManager != null)
        {
            connectionManager.shutdown();
        }
    }

    protected HttpClient getHttpClient()
    {
        // A fresh client is built on every call, but all of them share connectionManager, so pool
        // limits and resets apply across requests.
        return HttpClientBuilder
            .create()
            .setConnectionManager(connectionManager)
            .setDefaultRequestConfig(RequestConfig.custom().setConnectionRequestTimeout(connectionTimeout).build())
            .addInterceptorFirst(new GZIPRequestInterceptor())
            .addInterceptorFirst(new GZIPResponseInterceptor())
            .build();
    }

    
    /**
     * At most getHostCount() attempts are made: with 3 hosts, failures raise the counter 0, 1, 2,
     * and the third failure meets 2 >= 2 and throws FailoverExhaustedException. With zero hosts
     * the loop never runs and IllegalStateException is thrown.
     */
    public HttpResponse execute(final FailoverHosts hosts, final HttpRequest request) throws Exception
    {
        int failedOverCount = 0;
        while (failedOverCount < hosts.getHostCount())
        {
            try
            {
                HttpResponse response = execute(hosts.getActiveHost(), request);
                int responseStatus = response.getStatusLine().getStatusCode();
                // Statuses that HttpUtil does not accept are thrown inside the try, so the catch
                // below handles them the same way as transport failures.
                if (!HttpUtil.httpCodeShowsServerIsAvailable(responseStatus))
                {
                    // This pool reset is repeated by the catch block below. The response is not
                    // returned, so its entity is consumed here to give the connection back to the pool.
                    EntityUtils.consumeQuietly(response.getEntity());
                    resetConnections();
                    
                    throw new IOException(String.format("send request failed. HTTP code %s: %s", responseStatus, 
                        response.getStatusLine().getReasonPhrase()));
                }
                else
                {
                    return response;
                }
            }
            catch (Exception e)
            {
                resetConnections();
                // With a single host there is nothing to fail over to, so the error is wrapped
                // with that host's name instead.
                if (hosts.getHostCount() == 1)
                {
                    throw new Exception("failed connection to: " + hosts.getActiveHost() + ": " + e.getMessage(), e);
                }
                else if (failedOverCount >= (hosts.getHostCount() - 1))
                {
                    throw new FailoverExhaustedException("too many failover attempts: " +
                        failedOverCount + " ( " + e.getMessage() + " )", e);
                }
                HttpHost currentHost = hosts.getActiveHost();
                // The host moves forward on hosts itself, so the next call starts from the host
                // that last worked.
                hosts.nextHost();
                LOG.warn("failing over {} -> {}", currentHost, hosts.getActiveHost());
                failedOverCount++;
            }
        }
        throw new IllegalStateException("unhandled failover condition");
    }


    public HttpResponse execute(HttpHost host, HttpRequest request) throws IOException
    {
        return getHttpClient().execute(host, request);
    }


    protected void resetConnections()
    {
        // there is no way to directly sever the connection to a host.
        // The two calls to closeX cause apache to start with a 'clean slate' for the next request,
        // which should force a socket level reconnect.
        connectionManager.closeExpiredConnections();
        // A zero idle time closes every idle connection, not only old ones.
        connectionManager.closeIdleConnections(0L, TimeUnit.SECONDS);
    }


    static class GZIPRequestInterceptor implements HttpRequestInterceptor
    {
        public void process(org.apache.http.HttpRequest request, HttpContext context) throws HttpException, IOException
        {
            // An Accept-Encoding header already set by the caller is left unchanged.
            if (!request.containsHeader("Accept-Encoding"))
            {
                request.addHeader("Accept-Encoding", "gzip");
            }
        }
    }


    static class GZIPResponseInterceptor implements HttpResponseInterceptor
    {
        public void process(org.apache.http.HttpResponse response, HttpContext context) throws HttpException, IOException
        {
            HttpEntity entity = response.getEntity();
            if (entity == null)
            {
                return;
            }

            Header contentEncoding = entity.getContentEncoding();
            if (contentEncoding == null)
            {
                return;
            }

            // Only the first gzip codec matters; the entity is wrapped once and the loop stops,
            // and responses without a gzip codec are left as they are.
            HeaderElement[] codecs = contentEncoding.getElements();
            for (int i = 0; i < codecs.length; i++)
            {
                if (codecs[i].getName().equalsIgnoreCase("gzip"))
                {
                    response.setEntity(new GzipDecompressingEntity(response.getEntity()));
                    return;
                }
            }
        }
    }
}
