/*
 * Lists webhook kinds, each with a lowercase code that toString returns and fromCode maps back.
 */
package driven.server.webhooks;

public enum WebhookType {
	SLACK("slack"),
	HIPCHAT("hipchat"),
    PAGER_DUTY("pagerduty"),
	EMAIL("email");

	private final String code;

	WebhookType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	@Override
	public String toString() {
		return code;
	}
	
	public static WebhookType fromCode(String code) {
		for (WebhookType whType : WebhookType.values()) {
			if (whType.code.equals(code)) {
				return whType;
			}
		}
		// An unknown or null code yields null rather than an exception.
		return null;
	}
}
