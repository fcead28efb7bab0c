/*
 * Sends notifications as email through the SMTP service, reusing the base send flow: shared params
 * are checked first, then this class requires a recipient list, and the base message text (with
 * :driven_url replaced by the plain link) is mailed to every recipient.
 */
package driven.server.webhooks.clients;

import driven.server.smtp.SMTPService;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class EmailClient extends NotificationClient {
    private SMTPService smtpService;
    private static final String MSG_SUBJECT = "Driven Notification";

    public EmailClient(Map<String, Object> params, SMTPService smtpService) {
        super(params);
        this.smtpService = smtpService;
    }

    @Override
    public void validateParams() {
        // The "to" param must be a List; any other type fails the cast with a ClassCastException,
        // which the inherited send catches and logs like the missing-recipient error.
        if (params.get("to") == null || (((List) params.get("to")).size()) == 0) {
            throw new RuntimeException("Send email \"to\" param is missing");
        }
    }

    @Override
    protected String assembleMessageBody(Map<String, String> msgParams) throws Exception {
        return getBaseMessage(msgParams);
    }

    @Override
    protected Object sendMessage(String message, Map<String, String> msgParams) throws IOException {
        // The subject comes from the per-message params, not the constructor params, and the
        // recipient list is copied into an array sized exactly to the list.
        return smtpService.sendNotification(message, msgParams.get("subject"), ((List<String>) params.get("to")).toArray(new String[((List<String>) params.get("to")).size()]));
    }

}
