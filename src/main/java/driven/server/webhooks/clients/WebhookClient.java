/*
 * Adds an HTTP client and status checking to the notification flow for clients that POST over
 * HTTP. Its send runs the shared and client-specific validation, then assembles and sends the
 * message, and logs a warning with the client class and teamId when the status is not below 300.
 */
package driven.server.webhooks.clients;

import driven.common.util.logging.DrivenLogger;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;

public abstract class WebhookClient extends NotificationClient {
    protected CloseableHttpClient httpClient;

    protected WebhookClient(Map<String, Object> params, CloseableHttpClient httpClient) {
        super(params);
        this.httpClient = httpClient;
    }

    @Override
    public void send(Map<String, String> msgParams) {

        try {
            validateBaseParams(params, msgParams);
            validateParams();
            // Each HTTP subclass here returns an HttpResponse from sendMessage, which this cast
            // relies on.
            HttpResponse response = (HttpResponse) sendMessage(assembleMessageBody(msgParams), msgParams);
            // Any status from 300 up, redirects included, is only logged as a warning; nothing is
            // thrown or retried.
            if (response.getStatusLine().getStatusCode() >= 300) {
                DrivenLogger.LOG.warn("webhook message was not sent: {} HttpStatus: {} teamId: {}",
                        this.getClass().getSimpleName(), response.getStatusLine().getStatusCode(), params.get("teamId"));
            }
        } catch (Exception e) {
            // Validation errors and I/O failures end here, so callers of send never see an
            // exception.
            DrivenLogger.LOG.error("error sending message: ", e);
        }
    }
}
