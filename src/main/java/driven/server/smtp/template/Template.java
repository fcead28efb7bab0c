/*
 * Lists each email template together with the resource path of its template file.
 */
package driven.server.smtp.template;

public enum Template {

  TEAM_INVITATION( "/template/email/team-invitation.st" ),

  WELCOME( "/template/email/welcome.st" ),

  PASSWORD_CHANGED( "/template/email/password-changed.st" ),

  FORGOT_PASSWORD( "/template/email/forgot-password.st" ),

  USER_CREATED( "/template/email/user-created.st" ),

  /**
   * The constant is named USER_CHANGED, but its file is user-updated.st.
   */
  USER_CHANGED( "/template/email/user-updated.st" );

  private final String template;

  private Template( String template ) {
    this.template = template;
  }

  public String getPath() {
    return template;
  }

  /**
   * Returns the constant's own name, such as WELCOME, rather than its path.
   */
  public String getKey() {
    return name();
  }

}
