/*
 * Serves team information as JSON maps built from EntityManager lookups: one user's teams and
 * pending invitations, a per-team summary for admins, and the full detail of a single team. Each
 * endpoint carries a RequiresSession level of USER or ADMIN, and the methods add per-user checks
 * such as admin-or-member. Counts are fetched as bulk maps keyed by team id before the per-team
 * loops. A team missing from such a map gets 0, except for the member count in getTeamsData, which
 * stays null. Exceptions become an empty 500, but getAllTeamsData catches only IOException at that
 * level.
 */
package driven.server.rest;

import static com.google.common.collect.Maps.newHashMap;
import static driven.common.util.logging.DrivenLogger.LOG;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.common.DrivenProps;
import driven.common.datamodel.entity.UserUtil;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.entity.EntityManager;
import driven.management.entity.Connection;
import driven.management.entity.Invitation;
import driven.management.entity.Key;
import driven.management.entity.Relation;
import driven.management.entity.Team;
import driven.management.entity.User;
import driven.server.DrivenSession;
import driven.server.interceptor.RequiresSession;
import driven.server.interceptor.SessionType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang.StringUtils;

@Path("team-data")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@RequestScoped
public class TeamDataHandler {

  /**
   * Built per request from the injected provider; every team, user, key and count lookup below
   * goes through it.
   */
  final EntityManager manager;
  final DrivenSession session;
  final DrivenProps props;

  @Inject
  public TeamDataHandler(ESClientProvider esClientProvider, DrivenSession session, DrivenProps props) {
    this.session = session;
    this.manager = new EntityManager(esClientProvider);
    this.props = props;
  }

  /**
   * With a non-blank userId, an admin may view any user's teams, and an unknown id gives 400. A
   * non-admin gets 403 unless the id is their own. Each team becomes a map holding its leader,
   * keys, member count and app count. The fixed team groups and the resolved user's invitations
   * are then added.
   */
  @GET
  @RequiresSession(SessionType.USER)
  public Response getTeamsData(@QueryParam("userId") String userId) {
    try {
      TeamData response = new TeamData();


      User user = null;
      if (StringUtils.isNotBlank(userId)) {
        if (session.getUser().getIsAdmin()) {

          user = manager.getUser(userId);
          // An unknown id is detected through isEmpty on the returned User, not through a null
          // check.
          if (user.isEmpty()) {
            LOG.error("Invalid user id was provided: {}", userId);
            return Response.status(Status.BAD_REQUEST).build();
          }

        } else if (!session.getUser().getId().equals(userId)) {
          LOG.error("Attempt by user {} to access other user's ({}) team list", session.getUser().getId(), userId);
          return Response.status(Status.FORBIDDEN).build();
        }
      }

      // Reached with user still null when userId is blank or is the caller's own id, so the
      // session user is used.
      if (user == null) { user = session.getUser(); }
      List<Team> storedTeams = manager.getTeams(user);

      List<String> teamIDs = new ArrayList<>();
      for (Team team : storedTeams) teamIDs.add(team.getId());
      // App counts are fetched in one call for this user's teams only. Membership counts come back
      // for all teams and are picked out by id in the loop.
      Map<String, Number> appCounts = manager.teamAppCounts(teamIDs);
      Map<String, Integer> memberCount = manager.teamMembershipCounts();
      
      for (Team team : storedTeams) {

        User leader = UserUtil.publicView(manager.getUser(team.getLeaderId()));

        List<Key> keys = manager.getKeys(team);
        Map<String, Integer> counts = new HashMap<>();
        Map<String, Object> item = newHashMap();
        item.put("id", team.getId());
        item.put("name", team.getName());
        item.put("leader", leader);
        item.put("keys", keys);
        // Unlike appCount, this has no default, so a team absent from memberCount sends a null
        // members value.
        counts.put("members", memberCount.get(team.getId()));
        item.put("counts", counts);
        // A team with no entry in appCounts reports 0 rather than null.
        item.put("appCount", appCounts.containsKey(team.getId()) ? appCounts.get(team.getId()).intValue() : 0);
        item.put("appVisibility", team.getAppVisibility());
        item.put("appDiscoverability", team.getAppDiscoverability());
        item.put("created", team.getCreated());

        response.addTeam(item);
      }
      
      // The per-user team group is always sent, and it comes before the optional all-teams group.
      Team myTeams = Team.makeUsersTeam();
      
      Map<String, Object> item = newHashMap();
      item.put("id", myTeams.getId());
      item.put("name", myTeams.getName());
      response.addTeamGroup(item);
      
      // Any one of the three conditions is enough, so an admin always receives the all-teams group
      // even when both discoverability properties are off.
      if (props.getAppsDiscoverabilityDefault()
          || props.getAppsDiscoverabilityTeamConfigEnabled()
          || session.getUser().getIsAdmin()) {
        // only send all team if discoverability may be enabled
        Team allTeams = Team.makeAllTeam();
        
        item = newHashMap();
        item.put("id", allTeams.getId());
        item.put("name", allTeams.getName());
        response.addTeamGroup(item);
      }

      // Invitations belong to the resolved user, who is not necessarily the caller. Each one costs
      // a team lookup so it can be sent with its team's name.
      List<Invitation> storedInvitations = manager.getInvitations(user);
      for (Invitation invitation : storedInvitations) {
        Team team = manager.getTeam(invitation.getTeamId());
        UserInvitation userInvitation = new UserInvitation(team.getName(), invitation);
        response.addInvitation(userInvitation);
      }
      return Response.ok(response).build();
    } catch (Exception exception) {
      LOG.error("error gathering team data", exception);
      return Response.serverError().build();
    }
  }

  /**
   * Admin-only summary of every team. The bulk maps are fetched once, then each team is built in
   * its own try block. A team that fails is logged and left out, while the other teams are still
   * returned with 200.
   */
  @GET
  @Path("/all")
  @RequiresSession(SessionType.ADMIN)
  public Response getAllTeamsData() {
    TeamData response = new TeamData();
    try {
      List<Team> teams = manager.getAllTeams(false);
      Map<String, Number> appCounts = manager.teamAppCounts(null);
      Map<String, Integer> memberCounts = manager.teamMembershipCounts();
      Map<String, Map<String, Object>> latestUserDates = manager.getMaxUserCreatedDateForTeams(null);
      for (Team team : teams) {
        try {
          Map<String, Object> item = new HashMap<>();
          item.put("id", team.getId());
          item.put("name", team.getName());
          item.put("created", team.getCreated());
          // Missing counts default to 0; for example, a team with no memberships shows memberCount
          // 0.
          item.put("memberCount", memberCounts.containsKey(team.getId()) ? memberCounts.get(team.getId()).intValue() : 0);
          item.put("appCount", appCounts.containsKey(team.getId()) ? appCounts.get(team.getId()).intValue() : 0);
          // The date is read two levels deep, under "max" and then "max" again. A team with no
          // entry gets null. An entry without the inner map throws, and the catch below then drops
          // that team.
          item.put("lastUserAdded", latestUserDates.containsKey(team.getId()) ? ((Map) latestUserDates.get(team.getId()).get("max")).get("max") : null);
          item.put("appVisibility", team.getAppVisibility());
          item.put("appDiscoverability", team.getAppDiscoverability());

          // grab min and max application binding dates for team reporting
          if (appCounts.containsKey(team.getId()) && appCounts.get(team.getId()).intValue() > 0) {
            // Only teams with at least one app trigger this extra query. Other teams have no
            // firstAppBinding or lastAppBinding keys at all.
            Map<String, Number> minMaxAppDates = manager.getMinMaxAppDatesForTeam(team.getId());
            item.put("firstAppBinding", minMaxAppDates.get("min"));
            item.put("lastAppBinding", minMaxAppDates.get("max"));
          }

          response.addTeam(item);
        } catch (Exception exception) {
          LOG.error("error getting data for team {} with id {}", exception, team.getName(), team.getId());
        }
      }
    } catch (IOException exception) {
      // Only an IOException from the shared lookups becomes a 500 here; other exception types
      // propagate out of the method.
      LOG.error("error getting teams data", exception);
      return Response.serverError().build();
    }
    return Response.ok(response).build();
  }

  /**
   * Returns the full view of one team to an admin or a member; anyone else gets 403 before further
   * reads. Connections are sent only to the team leader or an admin. Members carry the date they
   * were added, and invitations are listed only when the invited user still resolves.
   */
  @GET
  @Path("/{id}")
  @RequiresSession(SessionType.USER)
  public Response getOneTeamData(@PathParam("id") String id) {
    try {
      User user = session.getUser();
      Team team = manager.getTeam(id);

      // admin or team member only
      if (!user.getIsAdmin() && !manager.isMember(user, team)) {
        LOG.error("only admins and team members may GET team info");
        return Response.status(Status.FORBIDDEN).build();
      }

      Map<String, Object> data = new HashMap<>();
      User leader = UserUtil.publicView(manager.getUser(team.getLeaderId()));
      List<Invitation> invitations = manager.getInvitations(team);

      Map<String, Map<String, Object>> members = new HashMap<>();
      List<Map> invites = new ArrayList<>();
      List<Key> keys = manager.getKeys(team);

      Map<String, Number> counts = new HashMap<>();
      // only return connection configuration to admins and team leaders
      List<Connection> conns = team.isLeader(this.session.getUser()) || this.session.getUser().getIsAdmin() ?
          this.manager.getConnections(id) :
          Collections.<Connection>emptyList();

      // Public user views are converted to mutable maps through Jackson so an addedToTeam field
      // can be attached, and they are keyed by user id for the join below.
      for (User userEntry : UserUtil.publicView(manager.getUsers(team))) {
        ObjectMapper objectMapper = new ObjectMapper();
        Map<String, Object> objectAsMap = objectMapper.convertValue(userEntry, Map.class);
        members.put(userEntry.getId(), objectAsMap);
      }

      // A relation's left id is matched against member ids. A relation whose user is not among the
      // members is skipped and creates no entry.
      for (Relation userTeamRel : manager.getUserRelationsForTeam(team)) {
        if (members.get(userTeamRel.getLeftId()) != null) {
          members.get(userTeamRel.getLeftId()).put("addedToTeam", userTeamRel.getCreated());
        }
      }

      counts.put("apps", manager.bindingCount(team));

      data.put("id", team.getId());
      data.put("name", team.getName());
      // Only the member maps are sent; the id keys serve only the join above.
      data.put("members", members.values());
      data.put("leader", leader);
      data.put("keys", keys);
      data.put("counts", counts);
      data.put("connections", conns);
      data.put("externalLinks", team.getExternalLinks());
      // A null rule list is sent as an empty list.
      data.put("messageRules", team.getMessageRules() != null ? team.getMessageRules() : Collections.emptyList());
      data.put("created", team.getCreated());

      // team level visibility
      Map<String, Object> visibility = new HashMap<>();
      // Both visibility and discoverability carry the team's own setting, the system default, and
      // whether team-level configuration is enabled.
      visibility.put("team", team.getAppVisibility());
      visibility.put("system", this.props.getAppsVisibilityDefault());
      visibility.put("canEdit", this.props.getAppsVisibilityTeamConfigEnabled());
      data.put("visibility", visibility);

      // team level discoverability
      Map<String, Object> discoverabilty = new HashMap<>();
      discoverabilty.put("team", team.getAppDiscoverability());
      discoverabilty.put("system", this.props.getAppsDiscoverabilityDefault());
      discoverabilty.put("canEdit", this.props.getAppsDiscoverabilityTeamConfigEnabled());
      data.put("discoverability", discoverabilty);

      for (Invitation invitation : invitations) {
        User invitee = manager.getUser(invitation.getUserId());
        // Invitations whose user comes back empty are dropped. The rest are mapped and given the
        // invitee's name.
        if (!invitee.isEmpty()) {
          ObjectMapper objectMapper = new ObjectMapper();
          Map<String, Object> objectAsMap = objectMapper.convertValue(invitation, Map.class);
          objectAsMap.put("name", invitee.getName());
          invites.add(objectAsMap);
        }
      }
      data.put("invitations", invites);
      return Response.ok(data).build();
    } catch (Exception exception) {
      LOG.error("error getting team data", exception);
      return Response.serverError().build();
    }
  }

  /**
   * Response body for team listings. Its getters expose three lists, each created empty per
   * instance and only appended to.
   */
  public static class TeamData {
    final List<Map> teams;
    final List<UserInvitation> invitations;
    final List<Map> teamGroups = Lists.newArrayList();
    
    public List<Map> getTeams(){ return teams; }    
    public List<Map> getTeamGroups(){ return teamGroups; }    
    public List<UserInvitation> getInvitations() { return invitations; }

    public TeamData() {
      this.teams = Lists.newArrayList();
      this.invitations = Lists.newArrayList();
    }

    public void addTeam(Map team) {
      this.teams.add(team);
    }

    public void addInvitation(UserInvitation invitation) {
      this.invitations.add(invitation);
    }
    
    public void addTeamGroup(Map team) { this.teamGroups.add(team); }
  }

  /**
   * An Invitation with the team's name added; all seven fields are copied from the given
   * invitation through the superclass constructor.
   */
  public static class UserInvitation extends Invitation {
    final String team;

    public UserInvitation(String team, Invitation invitation) {
      super(invitation.getId(), invitation.getUserId(), invitation.getCreatorId(), invitation.getTeamId(), invitation.getAccepted(), invitation.getCreated(), invitation.getModified());
      this.team = team;
    }

    public String getTeam() {
      return team;
    }
  }
}
