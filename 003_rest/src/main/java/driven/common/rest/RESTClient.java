/*
 * Talks to a server over REST through FailoverHttpClient, sending GET or gzip-compressed JSON POST
 * requests to the active host of the shared hosts object. Responses come back as a string or are
 * mapped to a class with Jackson. testConnectivity runs a handshake with each host directly,
 * without failover: it posts local protocol settings, merges the server's settings into the
 * provider's config, and posts an acknowledgement. respondToFirstSuccess and doPostShutDown are
 * empty hooks for subclasses; the first runs after doRequest's first available response, the
 * second after the HTTP pool is shut down.
 */
package driven.common.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import driven.management.protocol.ProtocolConfig;
import driven.management.protocol.ProtocolConfigProvider;
import driven.management.rest.HandshakeData;
import driven.management.util.HttpUtil;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.GzipCompressingEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RESTClient
{
    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    public static final String BULK_HANDSHAKE_URI = "/handshake";
    public static final String BULK_HANDSHAKE_ACK_URI =  "/handshake/ack";
    public static final String COMMUNICATION_DISALLOWED_MESSAGE = "configuration incompatibility with server";
    protected final ObjectReader handshakeReader;
    protected final ObjectMapper objectMapper;

    protected final FailoverHosts hosts;
    protected final FailoverHttpClient failoverClient;
    protected final ProtocolConfigProvider protocolConfigProvider;
    protected final String messagingProtocolVersion;
    protected final String pluginVersion;
    /**
     * Starts false and is set once a request first gets an available status, which gates the call
     * to respondToFirstSuccess.
     */
    protected AtomicBoolean successfulCommunication = new AtomicBoolean(false);

    /**
     * Leaves every collaborator null; with null hosts testConnectivity returns true, and shutdown
     * skips the null failoverClient.
     */
    protected RESTClient()
    {
        hosts = null;
        failoverClient = null;
        messagingProtocolVersion = null;
        pluginVersion = null;
        protocolConfigProvider = null;
        objectMapper = null;
        handshakeReader = null;
    }


    public RESTClient(FailoverHosts hosts, FailoverHttpClient failoverClient, final String messagingProtocolVersion,
        final String pluginVersion, final ProtocolConfigProvider protocolConfigProvider)
    {
        this.hosts = hosts;
        this.failoverClient = failoverClient;
        this.messagingProtocolVersion = messagingProtocolVersion;
        this.pluginVersion = pluginVersion;
        this.protocolConfigProvider = protocolConfigProvider;
        objectMapper = new ObjectMapper();
        // handshakeReader is built once and reused for every handshake response, while POST builds
        // a reader per call for other response types.
        handshakeReader = objectMapper.reader(HandshakeData.class);
    }


    public String GET(String uri) throws Exception
    {
        return doRequest(null, uri);
    }


    /**
     * Passes a null body, so doRequest sends a GET despite going through POST; the body is then
     * mapped to responseType.
     */
    public <T> T GET(String uri, Class<T> responseType) throws Exception
    {
        return POST(null, uri, responseType);
    }


    public String POST(String uri) throws Exception
    {
        // An empty string, unlike null, makes doRequest send a POST, here with an empty compressed
        // JSON body.
        return  doRequest("", uri);
    }


    public <T> T POST(String uri, Class<T> responseType) throws Exception
    {
        return POST("", uri, responseType);
    }


    public <T> T POST(String messageBody, String uri, Class<T> responseType) throws Exception
    {
        String jsonString = doRequest(messageBody, uri);
        // The whole response body is parsed as JSON into a new instance of responseType.
        return objectMapper.reader(responseType).readValue(jsonString);
    }


    public String doRequest(String messageBody, String uri) throws Exception
    {
        HttpRequestBase request;
        // Only null selects GET; any other body, including "", is gzip-compressed and sent as a
        // POST with JSON content type.
        if (null != messageBody)
        {
            HttpPost post = new HttpPost(uri);
            post.setEntity(new GzipCompressingEntity(new StringEntity(messageBody, ContentType.APPLICATION_JSON)));
            request = post;
        }
        else
        {
            request = new HttpGet(uri);
        }

        String responseData = null;
        try
        {
            HttpResponse response = failoverClient.execute(hosts, request);
            // Otherwise responseData stays null and null is returned to the caller.
            if (HttpUtil.httpCodeShowsServerIsAvailable(response.getStatusLine().getStatusCode()))
            {
                // The flag is set before the hook runs, so a request made from inside
                // respondToFirstSuccess does not trigger it again.
                if (!successfulCommunication.get())
                {
                    successfulCommunication.set(true);
                    respondToFirstSuccess();
                }
                HttpEntity entity = response.getEntity();
                // The body is read fully here, before the finally block releases the connection.
                responseData = EntityUtils.toString(entity);
            }
        }
        finally
        {
            // Runs whether or not execute threw, so the request's connection is not left leased
            // from the shared pool.
            if (request instanceof HttpPost)
            {
                ((HttpPost)request).releaseConnection();
            }
            else
            {
                // reset for get
                request.reset();
            }
        }

        return responseData;
    }


    protected void respondToFirstSuccess()
    {
    }

    /**
     * Returns true only if every host answers the handshake with an available status and does not
     * refuse the client as incompatible. A failed ack is only logged and does not count against
     * the host.
     */
    public boolean testConnectivity()
    {
        if (null == hosts)
        {
            // nothing to test without hosts
            return true;
        }

        boolean allHostsOnline = true;
        for (HttpHost curHost : hosts.getHosts())
        {
            // handshake request
            HttpPost httpPost = new HttpPost(BULK_HANDSHAKE_URI);

            try
            {
                HandshakeData handshakeData =
                    new HandshakeData(messagingProtocolVersion, null, pluginVersion, null, null,
                        protocolConfigProvider.get().getConfig());
                String messageContents = objectMapper.writeValueAsString(handshakeData);
                httpPost.setEntity(new StringEntity(messageContents, ContentType.APPLICATION_JSON));

                // Execute handshake, collect response info
                HttpResponse response = failoverClient.execute(curHost, httpPost);
                int httpStatus = response.getStatusLine().getStatusCode();
                if (!HttpUtil.httpCodeShowsServerIsAvailable(httpStatus))
                {
                    allHostsOnline = false;
                    LOG.warn("inappropriate HTTP response {} from {}", httpStatus, curHost.toURI());
                    continue;
                }
                HttpEntity entity = response.getEntity();
                String handshakeResponse = EntityUtils.toString(entity);
                HandshakeData handshakeResponseData = handshakeReader.<HandshakeData> readValue(handshakeResponse);

                // Parse response and configure local system as per the response
                HandshakeData responseToServer = handleServerHandshakeResponse(handshakeResponseData);

                // Send the outcome to the server
                String ackMessageContents = objectMapper.writeValueAsString(responseToServer);
                HttpPost httpAckPost = new HttpPost(BULK_HANDSHAKE_ACK_URI);
                httpAckPost.setEntity(new StringEntity(ackMessageContents, ContentType.APPLICATION_JSON));

                HttpResponse ackResponse = failoverClient.execute(curHost, httpAckPost);
                if (!HttpUtil.httpCodeShowsServerIsAvailable(ackResponse.getStatusLine().getStatusCode()))
                {
                    LOG.info("ack of handshake failed with http status {}.",
                        ackResponse.getStatusLine().getStatusCode());
                }
                httpAckPost.releaseConnection();
                // handleServerHandshakeResponse returns the server's own data when it refused the
                // client, so the message body is the disallowed marker and the host counts as
                // offline.
                if (!COMMUNICATION_DISALLOWED_MESSAGE.equals(responseToServer.getMessageBody()))
                {
                    LOG.info("available {}", curHost.toURI());
                }
                else
                {
                    allHostsOnline = false;
                }
            }
            catch (Exception e)
            {
                allHostsOnline = false;
                LOG.warn("host {} not available: {}", curHost.toURI(), e.getMessage());
            }
            finally
            {
                httpPost.releaseConnection();
            }
        }
        return allHostsOnline;
    }


    /**
     * Turns a server handshake into the reply to acknowledge. A refusal is echoed back unchanged.
     * Otherwise the server's parameters are merged into the client's config, the result is stored
     * back in the provider, and a reply is built with the merged config.
     */
    protected HandshakeData handleServerHandshakeResponse(HandshakeData handshakeData)
    {
        HttpUtil.logHandshakeAtLevel(handshakeData, LOG);

        if (COMMUNICATION_DISALLOWED_MESSAGE.equals(handshakeData.getMessageBody()))
        {
            return handshakeData;
        }
        Map<String, String> messageParameters = handshakeData.getMessageParameters();
        ProtocolConfig serverProtocolConfig = new ProtocolConfig(messageParameters);
        ProtocolConfig clientProtocolConfig = protocolConfigProvider.get();
        clientProtocolConfig.merge(serverProtocolConfig.getConfig(), false);
        LOG.info("resolved protocol config: {}", clientProtocolConfig.getConfig());
        // Stored so later handshakes and other users of the provider see the merged settings.
        protocolConfigProvider.set(clientProtocolConfig);

        String responseMessage = null;
        // The client's merged setting is checked first, so when both sides suppress slices the
        // reply says "suppressing slice info" rather than crediting the server.
        if (clientProtocolConfig.isSuppressSlices())
        {
            responseMessage = "suppressing slice info";
            LOG.info(responseMessage);
        }
        else if (serverProtocolConfig.isSuppressSlices())
        {
            responseMessage = "suppressing slice info at server request";
            LOG.info(responseMessage);
        }

        HandshakeData responseData = new HandshakeData(messagingProtocolVersion, null, pluginVersion, null,
            responseMessage, clientProtocolConfig.getConfig());
        return responseData;
    }


    /**
     * Renders the active HttpHost as a string, reflecting any failover that has already happened.
     */
    public String getActiveHost()
    {
        return hosts.getActiveHost().toString();
    }


    /**
     * Synchronized so concurrent shutdowns run the pool shutdown and the doPostShutDown hook one
     * at a time; the hook runs even when failoverClient is null.
     */
    public synchronized void shutdown()
    {
        if (failoverClient != null)
        {
            failoverClient.shutdown();
        }
        doPostShutDown();
    }


    public void doPostShutDown()
    {
    }
}
