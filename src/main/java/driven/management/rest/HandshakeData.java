package driven.management.rest;

import driven.common.util.logging.DrivenLogger;

import java.rmi.dgc.VMID;
import java.util.Map;

/**
 * The message plugin and server exchange at /handshake and /handshake/ack: versions, an optional
 * message with its priority (ERROR, WARN, INFO...), the protocol config and the API key.
 */
public class HandshakeData {

    private String messagingProtocolVersion;
    private String pluginVersion;
    private String serverVersion;
    private String messagePriority;
    private String messageBody;
    private Map<String, String> messageParameters;
    private String apiKey;

    private HandshakeData() {
    }

    public HandshakeData(String messagingProtocolVersion, String pluginVersion, String serverVersion,
                         String messagePriority, String messageBody, Map<String, String> messageParameters, String apiKey) {
        this.messagingProtocolVersion = messagingProtocolVersion;
        this.pluginVersion = pluginVersion;
        this.serverVersion = serverVersion;
        this.messagePriority = messagePriority;
        this.messageBody = messageBody;
        this.messageParameters = messageParameters;
        this.apiKey = apiKey;
    }

    /** Logs the message body, if any, at the level its priority names; info if it names none. */
    public static void logHandshakeAtLevel(HandshakeData data, DrivenLogger log) {
        String body = data.getMessageBody();
        if (body == null)
            return;
        String priority = String.valueOf(data.getMessagePriority()).toUpperCase();
        if (priority.equals("ERROR"))
            log.error("handshake: {}", body);
        else if (priority.equals("WARN"))
            log.warn("handshake: {}", body);
        else if (priority.equals("DEBUG"))
            log.debug("handshake: {}", body);
        else
            log.info("handshake: {}", body);
    }

    /** A new id, unique across VMs, to tell one exchange apart from others in the log. */
    public String createVMID() {
        return new VMID().toString();
    }

    public String getMessagingProtocolVersion() {
        return messagingProtocolVersion;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public String getMessagePriority() {
        return messagePriority;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public Map<String, String> getMessageParameters() {
        return messageParameters;
    }

    public String getApiKey() {
        return apiKey;
    }
}
