package driven.server.webhooks;

/**
 * Map keys shared by the clients; connection params go to a client's constructor, message params
 * to send().
 */
public class WebhookMsgParameters {
	
	//connection params
	public static final String CONN_BASE_URL = "baseUrl";
	/**
	 * HipChat puts this token in the query string; PagerDuty sends it as service_key.
	 */
	public static final String CONN_AUTH_TOKEN = "auth_token";

	//message params
	public static final String MSG_BODY = "baseMessage";
	public static final String MSG_DRIVEN_URL = "drivenUrl";

	//msg params  for email client
	public static final String MSG_SUBJECT = "subject";
	
	//msg params for pagerduty client
	public static final String MSG_ISSUE_KEY = "issueKey";
	
	//conn params  for email client
	public static final String CONN_TO = "to";
}
