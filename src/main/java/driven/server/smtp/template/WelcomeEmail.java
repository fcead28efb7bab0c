/*
 * Stores the user, the new password and two urls for the welcome Template, plus a boolean flag for
 * each provision type.
 */
package driven.server.smtp.template;

import driven.management.entity.User;
import driven.management.util.ProvisionType;

public class WelcomeEmail extends TemplateContext {

  public WelcomeEmail( User user, String newPassword, ProvisionType type, String httpUrl, String forumUrl) {
    put( "user", user );
    put( "newPassword", newPassword );
    put( "drivenUrl", httpUrl);
    put( "forumUrl", forumUrl);
    // At most one of io, forums and org is true, because each compares type with a different
    // constant; a null type throws NullPointerException here.
    put( "io", type.equals( ProvisionType.io ));
    put( "forums", type.equals( ProvisionType.forums ));
    put( "org", type.equals( ProvisionType.org ));
  }

  @Override
  public Template getTemplate() {
    return Template.WELCOME;
  }

}
