/*
 * Handles the plugin handshake in two steps, an initial POST and an ack. The initial step warns on
 * a version mismatch and sets the plugin action resolved from the plugin version's protocol
 * tolerance. It then forces shutdown when the API key fails verification. Those actions are
 * written into the ProtocolConfig taken from the provider when the handler is built. The ack step
 * only logs what the client reports. Both steps reply with the server versions, that config and
 * the client's own API key echoed back. Another GET endpoint exposes the same config.
 */
package driven.server.rest;

import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.common.DrivenProps;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.entity.KeyClient;
import driven.common.util.logging.DrivenLogger;
import driven.management.entity.Key;
import driven.management.protocol.ProtocolConfig;
import driven.management.protocol.ProtocolPluginAction;
import driven.management.protocol.ProtocolToleranceResolutionException;
import driven.management.rest.HandshakeData;
import driven.server.util.ProtocolConfigProviderProvider;
import driven.server.util.ProtocolToleranceResolver;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

import static driven.common.util.logging.DrivenLogger.LOG;

/**
 * REST API Handshake Endpoint
 */
@RequestScoped
@Path("handshake")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class HandshakeHandler {

    /**
     * A separate named logger, so client acks can be logged at the level HandshakeData picks.
     */
    private static final DrivenLogger CLIENT_RESPONSE_LOG = DrivenLogger.as("ClientHandshakeAckMessage");

    private final String serverVersion;

    private final String messagingProtocolVersion;

    /**
     * Taken from the provider at construction; getResponse changes its plugin action, and every
     * endpoint returns its config.
     */
    private final ProtocolConfig protocolConfig;

    private final ProtocolToleranceResolver protocolToleranceResolver;

    /**
     * Decides whether a blank API key passes verifyApiKey.
     */
    private final boolean apiKeyRequired;

    private final KeyClient keyClient;

    @Inject
    public HandshakeHandler(DrivenProps drivenProps,
                            ProtocolConfigProviderProvider protocolConfigProviderProvider,
                            ProtocolToleranceResolver protocolToleranceResolver,
                            ESClientProvider clientProvider) {
        this.serverVersion = drivenProps.getServerVersion();
        this.messagingProtocolVersion = drivenProps.getMessagingProtocolVersion();
        this.protocolConfig = protocolConfigProviderProvider.get().get();
        this.protocolToleranceResolver = protocolToleranceResolver;
        this.keyClient = new KeyClient(clientProvider);
        this.apiKeyRequired = drivenProps.getApiKeyRequired();
    }

    /**
     * Handles an incoming client handshake.
     */
    @POST
    public Response handshake(HandshakeData handshakeData) {
        return Response.ok(getResponse(handshakeData, false)).build();
    }

    /**
     * isAck picks the step. The initial handshake runs every check and may change the plugin
     * action, while the ack only logs. The message priority and body stay null unless a check
     * fails.
     */
    protected HandshakeData getResponse(HandshakeData incomingHandshake, boolean isAck) {
        String messagePriority = null;
        String messageBody = null;
        String clientID = incomingHandshake.createVMID();

        String pluginVersion = incomingHandshake.getPluginVersion();

        ProtocolConfig clientProtocolConfig = new ProtocolConfig(incomingHandshake.getMessageParameters());
        // The order matters: the tolerance action is set first, so a failed key check can still
        // override it with shutdown. The key check's message likewise replaces any
        // version-mismatch message.
        if (!isAck) {
            // report a version incompatibility if one exists
            if (!serverVersion.equals(pluginVersion)) {
                // A mismatch is only reported to the client and logged; the handshake still goes
                // ahead.
                messageBody = "server version: '" + serverVersion + "' does not match incoming communication version: '" + pluginVersion + "'";
                messagePriority = "WARN";
                LOG.warn("{}: {}", clientID, messageBody);
            }
            // report client supplied protocol config if non-empty
            if (clientProtocolConfig.getConfig().size() != 0) {
                // The client's parameters are only logged; they are never merged into the server's
                // config.
                LOG.info("{}: client side initial config: {}", clientID, clientProtocolConfig.getConfig());
            }
            // resolve a protocol tolerance and update the protocol config with
            // a corresponding plugin action
            try {
                // If resolution fails, the catch below logs it and leaves the plugin action as it
                // was.
                ProtocolPluginAction action = protocolToleranceResolver.getProtocolTolerance(pluginVersion).getPluginAction();

                // update protocol config
                protocolConfig.setPluginAction(action);
                // Any action other than allow is logged as a forced change for this plugin
                // version.
                if (!ProtocolPluginAction.allow.equals(action)) {
                    LOG.warn("{}: protocol tolerance forced plugin with version: {}, to: '{}'", clientID, pluginVersion, action);
                }
            } catch (ProtocolToleranceResolutionException exception) {
                LOG.error("{}: error resolving protocol tolerance", clientID, exception);
            }

            // check the api key, if it exists
            if (!verifyApiKey(incomingHandshake.getApiKey())) {
                // Shutdown replaces whatever action the tolerance step set.
                protocolConfig.setPluginAction(ProtocolPluginAction.shutdown);
                messageBody = "apiKey '" + incomingHandshake.getApiKey() + "' is not valid.";
                messagePriority = "ERROR";
                LOG.warn("{}: apiKey is not valid.", clientID);
            }
        } else {
            // we are in a handshake ACK
            // report client supplied protocol config if non-empty
            if (clientProtocolConfig.getConfig().size() != 0) {
                LOG.info("{}: client side final config: {}", clientID, clientProtocolConfig.getConfig());
            }
        }
        // The reply carries the server's protocol config, not the client's, so the plugin takes
        // its settings from the server.
        return new HandshakeData(messagingProtocolVersion,
                pluginVersion, serverVersion, messagePriority, messageBody,
                protocolConfig.getConfig(), incomingHandshake.getApiKey());
    }


    @POST
    @Path("/ack")
    public Response handshakeAck(HandshakeData incomingHandshakeAck) {
        // The ack is logged through the dedicated logger before the normal response is built.
        HandshakeData.logHandshakeAtLevel(incomingHandshakeAck, CLIENT_RESPONSE_LOG);
        return Response.ok(getResponse(incomingHandshakeAck, true)).build();
    }


    @GET
    @Path("/protocol")
    public Response protocolConfig() {
        // Lets a client read the current config, including any plugin action set by an earlier
        // handshake through this config object.
        return Response.ok(protocolConfig.getConfig()).build();
    }

    /**
     * A non-blank key fails only if the lookup returns an empty key or one marked deactivated. A
     * blank key fails only when a key is required.
     */
    protected boolean verifyApiKey(String apiKey) {
        if (!StringUtils.isBlank(apiKey)) {
            try {
                Key key = keyClient.get(apiKey);
                // Comparing with Boolean.TRUE means a null deactivated flag counts as active.
                if (key.isEmpty() || Boolean.TRUE.equals(key.getDeactivated())) {
                    return false;
                }
            } catch (IOException e) {
                // A lookup I/O failure is logged, and the key is accepted anyway.
                LOG.error("Error loading Key", e);
                // give the client the benefit of the doubt if we can't reach the es properly rather than shutting them down
                return true;
            }
        } else {
            if (apiKeyRequired) {
                // the key is required, but not set. fail.
                return false;
            }
        }

        return true;
    }
}
