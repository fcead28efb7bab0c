/*
 * Stores the invited user, the inviting user (from), the team and a url under fixed names for the
 * team-invitation Template.
 */
package driven.server.smtp.template;

import driven.management.entity.Team;
import driven.management.entity.User;

public class TeamInvitation extends TemplateContext {

  public TeamInvitation( User user, User from, Team team, String url) {
    put( "user", user );
    put( "from", from );
    put( "team", team );
    put( "url", url );
  }

  @Override
  public Template getTemplate() {
    return Template.TEAM_INVITATION;
  }

}
