/*
 * Posts a notification to an incoming-webhook URL as a JSON object with a single text field. After
 * the shared checks, there is nothing more to validate; the base message has any :driven_url
 * placeholder replaced by an angle-bracket link, and the result is POSTed to baseUrl with no extra
 * query parameters.
 */
package driven.server.webhooks.clients;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class SlackClient extends WebhookClient {
    public SlackClient(Map<String, Object> params, CloseableHttpClient httpClient) {
        super(params, httpClient);
    }

    @Override
    public void validateParams() {
        //no param is required for this client currently
    }

    @Override
    protected String assembleMessageBody(Map<String, String> msgParams) {
        String msgTemplate = getBaseMessage(msgParams);
        // escapeJava makes quotes, backslashes and newlines legal inside the JSON string, e.g. a
        // two-line message becomes {"text": "a\nb"}.
        return "{\"text\": \"" + StringEscapeUtils.escapeJava(msgTemplate) + "\"}";
    }

    @Override
    protected String formatLink(String link) {
        // A link L becomes <L| L>, with a space after the bar.
        return "<" + link + "| " + link + ">";
    }

    @Override
    protected HttpResponse sendMessage(String message, Map<String, String> msgParams) throws IOException {
        // baseUrl must be a String holding the full endpoint; a non-String value fails the cast,
        // and the exception is caught and logged by send.
        HttpPost post = new HttpPost((String) params.get("baseUrl"));
        post.setEntity(new StringEntity(message, ContentType.APPLICATION_JSON));
        CloseableHttpResponse response = null;

        response = httpClient.execute(post);

        try {
            // Consumes the body before closing so the connection is freed; the caller reads only
            // the status line.
            EntityUtils.consume(response.getEntity());
        } finally {
            response.close();
        }
        return response;
    }

}
