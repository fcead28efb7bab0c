/*
 * Stores the new user, a temporary password and a url under fixed names for the user-created
 * Template.
 */
package driven.server.smtp.template;

import driven.management.entity.User;

public class UserCreated extends TemplateContext {

  public UserCreated( User user, String tmpPassword, String url ) {
    put( "user", user );
    put( "tmpPassword", tmpPassword );
    put( "url", url );
  }

  @Override
  public Template getTemplate() {
    return Template.USER_CREATED;
  }

}
