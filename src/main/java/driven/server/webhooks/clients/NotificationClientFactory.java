/*
 * Builds the notification client for a webhook type, passing the connection settings to each
 * client. Slack, HipChat and PagerDuty clients also get the HTTP client, and the email client gets
 * the SMTP service.
 */
package driven.server.webhooks.clients;

import driven.server.smtp.SMTPService;
import driven.server.webhooks.ClientNotSupportedException;
import driven.server.webhooks.WebhookType;

import java.util.Map;

import org.apache.http.impl.client.CloseableHttpClient;

public class NotificationClientFactory {

	public static NotificationClient getInstance(WebhookType type,
			Map<String, Object> connParams,
			CloseableHttpClient closeableHttpClient, SMTPService smtpService) throws ClientNotSupportedException {

		if (WebhookType.SLACK.equals(type))
			return new SlackClient(connParams, closeableHttpClient);
		else if (WebhookType.HIPCHAT.equals(type))
			return new HipChatClient(connParams, closeableHttpClient);
        else if (WebhookType.PAGER_DUTY.equals(type))
            return new PagerDutyClient(connParams, closeableHttpClient);	
		else if (WebhookType.EMAIL.equals(type))
			return new EmailClient(connParams, smtpService);

		// Every current enum value returns above, so only a null type gets here, and its toString
		// call throws NullPointerException.
		throw new ClientNotSupportedException(type.toString());
	}
}
