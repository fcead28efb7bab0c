/*
 * Raises an incident through a fixed event endpoint. After the shared checks, it requires an
 * auth_token, and the body is a JSON object serialized by Jackson. That object carries the token
 * as the service key, a trigger event type, and the base message as the description, with an
 * incident key added when the params hold an issueKey. Unlike the other webhook clients, it
 * ignores baseUrl.
 */
package driven.server.webhooks.clients;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class PagerDutyClient extends WebhookClient {
    /**
     * One mapper is reused for every message this client serializes.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    private static final String SERVICE_KEY = "service_key";
    private static final String INCIDENT_KEY = "incident_key";
    private static final String EVENT_TYPE = "event_type";
    private static final String EVENT_TYPE_TRIGGER = "trigger";
    private static final String DESCRIPTION = "description";
    private static final String PAGER_DUTY_API_URL = "https://events.pagerduty.com/generic/2010-04-15/create_event.json";

    public PagerDutyClient(Map<String, Object> params, CloseableHttpClient httpClient) {
        super(params, httpClient);
    }

    @Override
    public void validateParams() {
        // The auth_token param is what gets sent as the service key in the payload, so it is the
        // value checked here.
        if (StringUtils.isEmpty((String) params.get("auth_token"))) {
            throw new RuntimeException("service_key param is missing");
        }
    }

    @Override
    protected String assembleMessageBody(Map<String, String> msgParams) throws Exception {
        String msgTemplate = getBaseMessage(msgParams);
        Map<String, Object> payLoad = new HashMap<>();
        payLoad.put(SERVICE_KEY, params.get("auth_token"));
        payLoad.put(EVENT_TYPE, EVENT_TYPE_TRIGGER);
        payLoad.put(DESCRIPTION, msgTemplate);
        // containsKey is true even for a null value, in which case the incident key is written as
        // JSON null.
        if (params.containsKey("issueKey")) {
            payLoad.put(INCIDENT_KEY, params.get("issueKey"));
        }

        // A token T and message m give the fields service_key=T, event_type=trigger,
        // description=m; the key order follows HashMap iteration and is not fixed.
        return objectMapper.writeValueAsString(payLoad);
    }

    @Override
    protected HttpResponse sendMessage(String message, Map<String, String> msgParams) throws IOException {
        HttpPost post = new HttpPost(PAGER_DUTY_API_URL);
        post.setEntity(new StringEntity(message, ContentType.APPLICATION_JSON));
        CloseableHttpResponse response = null;
        response = httpClient.execute(post);
        try {
            // Draining the body lets the connection be reused; only the status line of the closed
            // response is read afterwards.
            EntityUtils.consume(response.getEntity());
        } finally {
            response.close();
        }
        return response;
    }

}
