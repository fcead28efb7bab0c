/*
 * Posts a notification to a chat webhook as a one-field JSON object. The inherited webhook send
 * flow checks the shared params, then requires an auth_token here, then builds the body from the
 * base message with any :driven_url placeholder rendered as an HTML anchor, and finally POSTs it
 * to baseUrl with the token added as a query parameter.
 */
package driven.server.webhooks.clients;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class HipChatClient extends WebhookClient {
    public HipChatClient(Map<String, Object> params, CloseableHttpClient httpClient) {
        super(params, httpClient);
    }

    @Override
    public void validateParams() {
        if (StringUtils.isEmpty((String) params.get("auth_token"))) {
            throw new RuntimeException("AuthToken param is missing");
        }
    }

    @Override
    protected String assembleMessageBody(Map<String, String> msgParams) {
        String msgTemplate = getBaseMessage(msgParams);
        // escapeJava escapes quotes, backslashes and control characters so the text can sit inside
        // a JSON string, e.g. say "hi" becomes {"message":"say \"hi\""}.
        return "{\"message\":\"" + StringEscapeUtils.escapeJava(msgTemplate) + "\"}";
    }

    @Override
    protected String formatLink(String link) {
        // The href value is not quoted, so a link L renders as <a href=L>L</a>.
        return "<a href=" + link + ">" + link + "</a>";
    }

    @Override
    protected HttpResponse sendMessage(String message, Map<String, String> msgParams) throws IOException {
        HttpPost post = new HttpPost(params.get("baseUrl") +
                "?auth_token=" + params.get("auth_token"));
        post.setEntity(new StringEntity(message, ContentType.APPLICATION_JSON));
        CloseableHttpResponse response = null;
        response = httpClient.execute(post);
        try {
            // The body is fully consumed before closing so the connection can be reused; the
            // closed response is returned only so the caller can read its status line.
            EntityUtils.consume(response.getEntity());
        } finally {
            response.close();
        }
        return response;
    }

}
