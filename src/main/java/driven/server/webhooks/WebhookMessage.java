/*
 * Carries one webhook notification as a mutable holder: a type, connection settings with values of
 * any object type, and message fields as strings, each replaceable through its setter.
 */
package driven.server.webhooks;

import java.util.Map;

public class WebhookMessage {

	private WebhookType type;
	private Map<String, Object> connParams;
	private Map<String, String> msgParams;

	/**
	 * Stores the given maps as they are, and a null is accepted for any argument.
	 */
	public WebhookMessage(WebhookType type, Map<String, Object> connParams,
			Map<String, String> msgParams){
		this.type = type;
		this.connParams = connParams;
		this.msgParams = msgParams;
	}

	public WebhookType getType() {
		return type;
	}

	public void setType(WebhookType type) {
		this.type = type;
	}

	public Map<String, String> getMessageParams() {
		return msgParams;
	}

	public void setMessageParams(Map<String, String> params) {
		this.msgParams = params;
	}

	public Map<String, Object> getConnParams() {
		return connParams;
	}

	public void setConnParams(Map<String, Object> connParams) {
		this.connParams = connParams;
	}

}
