/*
 * Stores only the user, under the name user, for the USER_CHANGED Template.
 */
package driven.server.smtp.template;

import driven.management.entity.User;

public class UserUpdated extends TemplateContext {

  public UserUpdated( User user) {
    put( "user", user );
  }

  @Override
  public Template getTemplate() {
    return Template.USER_CHANGED;
  }

}
