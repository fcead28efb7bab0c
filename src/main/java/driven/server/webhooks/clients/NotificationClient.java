package driven.server.webhooks.clients;

import driven.common.util.logging.DrivenLogger;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * send validates the base params, then the subclass params, then builds and sends the message; any
 * failure is logged and never thrown to the caller.
 */
public abstract class NotificationClient {
    protected Map<String, Object> params;

    protected NotificationClient(Map<String, Object> params) {
        this.params = params;
    }

    public abstract void validateParams();

    protected abstract String assembleMessageBody(Map<String, String> msgParams) throws Exception;

    protected abstract Object sendMessage(String message, Map<String, String> msgParams) throws IOException;

    public void send(Map<String, String> msgParams) {
        try {
            validateBaseParams(params, msgParams);
            validateParams();
            sendMessage(assembleMessageBody(msgParams), msgParams);
        } catch (Exception e) {
            DrivenLogger.LOG.error("Error sending message: ", e);
        }
    }

    /**
     * Builds the notification text, replacing :driven_url if present.
     *
     * @param msgParams message parameters
     * @return the notification text
     */
    protected String getBaseMessage(Map<String, String> msgParams) {
        String msgTemplate = msgParams.get("baseMessage");
        // formatLink runs only when the placeholder appears, and every occurrence is replaced with
        // the same link; a null drivenUrl here is passed to formatLink as is.
        if (msgTemplate.contains(":driven_url")) {
            msgTemplate = msgTemplate.replace(":driven_url", formatLink(msgParams.get("drivenUrl")));
        }
        return msgTemplate;
    }

    /**
     * This method is overriden differently to each client
     * and can be implemented to format links as the IM client desires
     *
     * @param link link to be formatted
     * @return the formatted link
     */
    protected String formatLink(String link) {
        return link;
    }

    protected void validateBaseParams(Map<String, Object> params, Map<String, String> msgParams) {
        String msg = null;
        // A null or empty map on either side is rejected before baseMessage is looked up, so
        // getBaseMessage can assume a non-null template.
        if (params == null || params.isEmpty() || msgParams == null || msgParams.isEmpty()) {
            msg = "Params are missing";
        } else {
            if (StringUtils.isEmpty(msgParams.get("baseMessage"))) {
                msg = "Message text is missing";
            }
        }

        if (msg != null) {
            throw new RuntimeException(msg);
        }
    }


}
