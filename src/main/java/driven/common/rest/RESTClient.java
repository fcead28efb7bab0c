/*
 * A JSON-over-HTTP client for Driven hosts that sends GET and POST requests through
 * FailoverHttpClient and wraps results in RESTResponse, with Jackson for reading and writing
 * bodies. Requests that reach a live server flip a shared flag once and call
 * respondToFirstSuccess. performHandshake posts the client's protocol config to /handshake, passes
 * the server's reply through handleServerHandshakeResponse, and posts the result to
 * /handshake/ack. Only after the ack does it store the agreed config in the provider and notify
 * listeners. A server shutdown action instead notifies listeners and aborts with
 * HandshakeAbortException.
 */
package driven.common.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import driven.common.util.HttpUtil;
import driven.common.util.StringUtil;
import driven.common.util.logging.DrivenLogger;
import driven.management.protocol.ProtocolConfig;
import driven.management.protocol.ProtocolConfigProvider;
import driven.management.protocol.ProtocolPluginAction;
import driven.management.protocol.ProtocolToleranceResolutionException;
import driven.management.rest.HandshakeAbortException;
import driven.management.rest.HandshakeData;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.GzipCompressingEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class RESTClient {

    public static final String BULK_HANDSHAKE_URI = "/handshake";
    public static final String BULK_HANDSHAKE_ACK_URI = "/handshake/ack";

    protected final ObjectReader handshakeReader;
    protected final ObjectMapper objectMapper;

    protected final FailoverHosts hosts;
    protected final FailoverHttpClient failoverClient;
    protected final ProtocolConfigProvider protocolConfigProvider;
    protected final String messagingProtocolVersion;
    protected final String pluginVersion;
    protected final String apiKey;

    /**
     * Starts false. It is set only by fireSuccessEvents, so respondToFirstSuccess runs on the
     * first transition.
     */
    protected AtomicBoolean successfulCommunication = new AtomicBoolean(false);

    /**
     * A HashSet, so a listener added twice, by equals, is notified once.
     */
    Set<HandshakeListener> listeners = new HashSet<>();

    /**
     * Leaves every collaborator null. performHandshake then returns true, getActiveHost returns
     * null, rotateActiveHost returns false, and shutdown skips the client.
     */
    protected RESTClient() {
        this.hosts = null;
        this.failoverClient = null;
        this.messagingProtocolVersion = null;
        this.pluginVersion = null;
        this.protocolConfigProvider = null;
        this.objectMapper = null;
        this.handshakeReader = null;
        this.apiKey = null;
    }

    public RESTClient(FailoverHosts hosts, FailoverHttpClient failoverClient, String messagingProtocolVersion,
        String pluginVersion, ProtocolConfigProvider configProvider, String apiKey) {
        this.hosts = hosts;
        this.failoverClient = failoverClient;
        this.messagingProtocolVersion = messagingProtocolVersion;
        this.pluginVersion = pluginVersion;
        this.protocolConfigProvider = configProvider;
        this.objectMapper = new ObjectMapper();
        // Prebuilt reader for handshake replies. Other response types get a new reader per call in
        // the GET and POST overloads.
        this.handshakeReader = objectMapper.reader(HandshakeData.class);
        this.apiKey = apiKey;
    }

    public String GET(String path) throws Exception {
        return doGETRequest(path).getResponseData();
    }

    public <T> T GET(String path, Class<T> type) throws Exception {
        // Parses the body string from GET, which is null when the status code does not show an
        // available server or there is no entity.
        return objectMapper.reader(type).readValue(GET(path));
    }

    public String POST(String path) throws Exception {
        return doPOSTRequest(path, null).getResponseData();
    }

    public <T> T POST(String path, Class<T> type) throws Exception {
        // Delegates with an empty message. doPOSTRequest attaches a body only when
        // StringUtil.isEmpty says the message is not empty.
        return POST("", path, type);
    }

    public <T> T POST(String message, String path, Class<T> type) throws Exception {
        String jsonString = doPOSTRequest(path, message).getResponseData();
        return objectMapper.reader(type).readValue(jsonString);
    }

    public RESTResponse doPOSTRequest(String path, String message)
        throws FailoverExhaustedException, IOException {
        HttpRequest httpRequest = new HttpPost(path);
        // A non-empty message is sent as JSON, gzip-compressed, as the request body.
        if (!StringUtil.isEmpty(message))
            ((HttpPost)httpRequest).setEntity(new GzipCompressingEntity(
                new StringEntity(message, ContentType.APPLICATION_JSON)));
        return executeRequest(httpRequest);
    }

    public RESTResponse doGETRequest(String path) throws FailoverExhaustedException, IOException {
        return executeRequest(new HttpGet(path));
    }

    public RESTResponse executeRequest(HttpRequest httpRequest)
        throws FailoverExhaustedException, IOException {
        try {
            // Failover across hosts happens inside execute. A FailoverExhaustedException escapes
            // to the caller after the finally block runs.
            HttpResponse response = failoverClient.execute(hosts, httpRequest);
            RESTResponse restResponse = new RESTResponse(response);
            // Only responses whose code shows an available server count toward first-success, so a
            // 503 with Retry-After does not.
            if (HttpUtil.httpCodeShowsServerIsAvailable(restResponse.code))
                fireSuccessEvents();
            return restResponse;
        }
        finally {
            // Only HttpPost and HttpGet are built in this class, so any request that is not a POST
            // is cast to HttpGet here.
            if (httpRequest instanceof HttpPost)
                ((HttpPost)httpRequest).releaseConnection();
            else
                ((HttpGet)httpRequest).reset();
        }
    }

    /**
     * Once the flag is true, later calls return at once, so respondToFirstSuccess runs on the
     * false-to-true change.
     */
    protected void fireSuccessEvents() {
        if (hasSuccessfulCommunication())
            return;
        successfulCommunication.set(true);
        respondToFirstSuccess();
    }

    public boolean hasSuccessfulCommunication() {
        return successfulCommunication.get();
    }

    public void addHandshakeListener(HandshakeListener listener) {
        listeners.add(listener);
    }

    /**
     * Hook for subclasses, called from fireSuccessEvents when the first live-server response
     * arrives.
     */
    protected void respondToFirstSuccess() {} // override if needed

    protected void fireHandshakeListenersForSuccess() {
        for (HandshakeListener listener : listeners)
            listener.success();
    }

    protected void fireHandshakeListenersForShutdown() {
        for (HandshakeListener listener : listeners)
            listener.shutdown();
    }

    /**
     * Returns false if all hosts failed, true otherwise
     */
    public boolean performHandshake() throws FailoverExhaustedException {
        // No hosts, as after the no-argument constructor, counts as success without any request.
        if (hosts == null)
            return true;

        // One pass per host. The loop index is passed to executeOrFailover, so a failure on the
        // last pass throws FailoverExhaustedException instead of returning false.
        for (int i = 0; i < hosts.getHostCount(); ++i) {
            HttpHost activeHost = hosts.getActiveHost();
            HttpPost httpPost = new HttpPost(BULK_HANDSHAKE_URI);

            try {
                HandshakeData clientHandshakeData = new HandshakeData(messagingProtocolVersion, pluginVersion, null,
                    null, null, protocolConfigProvider.get().getConfig(), apiKey);
                httpPost.setEntity(new StringEntity(asString(clientHandshakeData), ContentType.APPLICATION_JSON));

                // A null response means the active host already advanced, so the next pass
                // restarts the handshake on that host.
                HttpResponse response = failoverClient.executeOrFailover(i, hosts, httpPost);
                if (response == null)
                    continue; // failed over, retry
                HttpEntity entity = response.getEntity();
                String handshakeResponse = EntityUtils.toString(entity);

                // A parse failure here falls into the catch blocks below without calling nextHost,
                // so the next pass retries the same active host.
                HandshakeData serverHandshakeData = handshakeReader.readValue(handshakeResponse);
                HandshakeData finalClientHandshakeData = handleServerHandshakeResponse(serverHandshakeData);

                // the final handshake data is sent back to the server as an acknowledgement
                HttpPost httpAckPost = new HttpPost(BULK_HANDSHAKE_ACK_URI);
                httpAckPost.setEntity(new StringEntity(asString(finalClientHandshakeData), ContentType.APPLICATION_JSON));

                // The ack shares this pass's index. A failed ack therefore fails over, and the
                // next host repeats the whole handshake from /handshake.
                HttpResponse ackResponse = failoverClient.executeOrFailover(i, hosts, httpAckPost);
                httpAckPost.releaseConnection();
                if (ackResponse == null)
                    continue; // failed over, retry

                // huzzah!  we're done
                protocolConfigProvider.set(new ProtocolConfig(finalClientHandshakeData.getMessageParameters()));
                fireHandshakeListenersForSuccess();
                return true;
            }
            catch (FailoverExhaustedException e) {
                DrivenLogger.LOG.debug("unable to perform handshake: {}", e.getMessage());
                throw e;
            }
            catch (HandshakeAbortException e) {
                DrivenLogger.LOG.debug("Handshake resulting in docservice shutdown: {}", e.getMessage());
                throw e;
            }
            catch (JsonProcessingException e) {
                DrivenLogger.LOG.error("json serialization error during handshake during handshake with: {}", activeHost, e);
            }
            catch (Exception e) {
                DrivenLogger.LOG.error("unknown failure during handshake with host: {}", activeHost, e);
            }
            finally {
                // Releases the handshake request's connection on every exit path, including return
                // and rethrow.
                httpPost.releaseConnection();
            }
        }

        // if we got here, we failed over from all hosts (error in client call or unable to connect)
        return false;
    }

    protected String asString(HandshakeData handshakeData) throws JsonProcessingException {
        return objectMapper.writeValueAsString(handshakeData);
    }

    /**
     * If the action is shutdown the handshake is aborted and {@link HandshakeAbortException} is thrown.
     * If either the client or the server asks to suppress slices, a response message saying so is logged and returned.
     * The server's protocol configuration is merged into the client configuration.
     *
     * @param handshakeData the HandshakeData from a server response at /handshake
     * @return a {@link HandshakeData} suitable for sending to the server response at /handshake/ack,
     * representing the client configuration the plugin will use IF the server acknowledges the final handshake data at
     * /handshake/ack
     * @throws HandshakeAbortException if the server has requested the client to shut itself down
     */
    protected HandshakeData handleServerHandshakeResponse(HandshakeData handshakeData) {
        // Logs the server's handshake before any decision, so a rejected handshake still leaves
        // its data in the log.
        HandshakeData.logHandshakeAtLevel(handshakeData, DrivenLogger.LOG);

        Map<String, String> messageParameters = handshakeData.getMessageParameters();
        ProtocolConfig serverProtocolConfig = new ProtocolConfig(messageParameters);
        // The client side starts from the provider's current config. The server's parameters are
        // merged onto it below.
        ProtocolConfig clientProtocolConfig = new ProtocolConfig(protocolConfigProvider.get());

        // If the plugin action cannot be resolved, the warning is logged and the handshake carries
        // on as if no shutdown had been asked.
        try {
            if (ProtocolPluginAction.shutdown.equals(serverProtocolConfig.getPluginAction())) {
                fireHandshakeListenersForShutdown();
                throw new HandshakeAbortException("Handshake rejected");
            }
        }
        catch (ProtocolToleranceResolutionException e) {
            DrivenLogger.LOG.warn("Cannot recognize plugin protocol action", e);
        }

        String responseMessage = null;
        // Client-side suppression wins for the message text. The server's request is only noted
        // when the client does not already suppress.
        if (clientProtocolConfig.isSuppressSlices()) {
            responseMessage = "suppressing slice info";
            DrivenLogger.LOG.info(responseMessage);
        }
        else if (serverProtocolConfig.isSuppressSlices()) {
            responseMessage = "suppressing slice info at server request";
            DrivenLogger.LOG.info(responseMessage);
        }

        // merge in the server's protocol config
        clientProtocolConfig.mergeFrom(serverProtocolConfig.getConfig(), false);
        DrivenLogger.LOG.info("resolved protocol config: {}", clientProtocolConfig.getConfig());

        // The reply carries the API key taken from the server's handshake, not the client's own
        // apiKey field.
        return new HandshakeData(messagingProtocolVersion, pluginVersion, null, null, responseMessage,
            clientProtocolConfig.getConfig(), handshakeData.getApiKey());
    }

    public String getActiveHost() {
        if (hosts == null)
            return null;
        // The string form of the HttpHost currently in use. It changes after nextHost or
        // rotateActiveHost.
        return hosts.getActiveHost().toString();
    }

    public boolean rotateActiveHost() {
        if (hosts == null)
            return false;
        HttpHost activeHost = hosts.getActiveHost();
        hosts.nextHost();
        // Compares references. With one host, nextHost builds a new iterator over the same single
        // entry, so the result is false. With several hosts, a reshuffle can also put the same
        // host first.
        return activeHost != hosts.getActiveHost();
    }

    /**
     * Closes the shared connection pool first, then runs the doPostShutDown hook.
     */
    public synchronized void shutdown() {
        if (failoverClient != null)
            failoverClient.shutdown();
        doPostShutDown();
    }

    public void doPostShutDown() {} // override if needed

    public interface HandshakeListener {
        void success();

        void shutdown();
    }

}
