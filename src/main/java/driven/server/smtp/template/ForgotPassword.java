/*
 * Bundles a user, ticket and url under fixed names and pairs them with the forgot-password
 * Template.
 */
package driven.server.smtp.template;

import driven.management.entity.Ticket;
import driven.management.entity.User;

public class ForgotPassword extends TemplateContext {

  public ForgotPassword( User user, Ticket ticket, String url ) {
    put( "user", user );
    put( "ticket", ticket );
    put( "url", url );
  }

  @Override
  public Template getTemplate() {
    return Template.FORGOT_PASSWORD;
  }

}
