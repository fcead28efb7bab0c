/*
 * Stores a user and their new password under fixed names and pairs them with the password-changed
 * Template.
 */
package driven.server.smtp.template;

import driven.management.entity.User;

public class PasswordChanged extends TemplateContext {

  public PasswordChanged( User user, String newPassword ) {
    put( "user", user );
    put( "newPassword", newPassword );
  }

  @Override
  public Template getTemplate() {
    return Template.PASSWORD_CHANGED;
  }

}
