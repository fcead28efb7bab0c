/*
 * Serves JAX-RS endpoints under "team" for creating, reading, updating, soft-deleting and
 * migrating teams, and for managing their members, keys, external links, message rules and
 * invitations. Each request gets its own instance, which holds the caller's session and an
 * EntityManager built from the Elasticsearch client provider. A typical handler loads the team
 * through the manager and checks whether the session user is an admin, the leader or a member, as
 * that endpoint requires. It then acts through the manager and refreshes the session's cached team
 * when the team changed. Most handlers log any exception and answer 500, and the bulk handlers
 * take an "ids" list and report the ids that failed under "errors" with a 200.
 */
package driven.server.rest;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.common.DrivenProps;
import driven.common.datamodel.entity.UserUtil;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.entity.EntityManager;
import driven.common.util.logging.DrivenLogger;
import driven.management.entity.Binding;
import driven.management.entity.Invitation;
import driven.management.entity.Key;
import driven.management.entity.Team;
import driven.management.entity.User;
import driven.server.DrivenSession;
import driven.server.interceptor.RequiresSession;
import driven.server.interceptor.SessionType;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

/**
 * Request scope gives each request its own handler, so the injected session is always the one for
 * the current caller.
 */
@Path("team")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@RequestScoped
public class TeamHandler {

    /**
     * Wraps the Elasticsearch client. Every read and write of teams, users, keys, bindings and
     * invitations in this class goes through it.
     */
    final EntityManager manager;
    /**
     * Caller's session. It also caches the user's teams keyed by team id, which several endpoints
     * read instead of the store and which the write endpoints refresh.
     */
    final DrivenSession session;
    /**
     * System settings: default app visibility and discoverability, and whether teams may override
     * each one.
     */
    final DrivenProps props;

    /**
     * A new EntityManager is built for each request from the injected provider, rather than being
     * injected itself.
     */
    @Inject
    public TeamHandler(ESClientProvider esClientProvider, DrivenSession session, DrivenProps props) {
        this.session = session;
        this.manager = new EntityManager(esClientProvider);
        this.props = props;
    }

    /**
     * Creates a team led by the session user and answers 201 with the team, its new keys and the
     * leader's public view. A missing or blank "name" gives 400 before anything is written. Any
     * storage error, or a failure to build the Location URI from the id, gives 500.
     * createTeamRecord writes in several steps, so by then part of the team may already be stored.
     */
    @POST
    @RequiresSession(SessionType.USER)
    public Response createTeam(Map<String, String> params) {
        try {
            // check params - name MUST be present
            if (!params.containsKey("name") || StringUtils.isBlank(params.get("name"))) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            // create team and association keys
            List<Key> keys = new ArrayList<>();
            // The empty keys list is an out parameter that createTeamRecord fills with the team's
            // new access key.
            Team team = createTeamRecord(params, keys);
            // add to session
            session.addTeam(team);
            // return item
            Map<String, Object> map = new HashMap<>();
            map.put("team", team);
            map.put("keys", keys);
            map.put("leader", UserUtil.publicView(session.getUser()));
            // The bare team id serves as the URI for the Location header. A character that URI
            // parsing rejects throws here and ends in the 500 branch.
            URI uri = new URI(team.getId());
            return Response.created(uri).entity(map).build();
        } catch (Exception e) {
            DrivenLogger.LOG.error("error creating namespace", e);
            return Response.serverError().build();
        }
    }

    /**
     * Create a team with an access key and make the session user its leader
     *
     * @param params team name, description, appVisibility and appDiscoverability
     * @param keyHolder team access key
     * @return Team thats been created
     * @throws java.io.IOException elasticsearch error
     */
    public Team createTeamRecord(Map<String, String> params, List<Key> keyHolder) throws IOException {
        // Only "name" is validated, by the callers. A missing description stays null and is passed
        // on as is.
        final String name = params.get("name");
        final String description = params.get("description");
        // get appVisibility. if present and not blank represent as boolean
        final Boolean appVisibility = StringUtils.isNotBlank(params.get("appVisibility")) ? Boolean.valueOf(params.get("appVisibility")) : null;
        // get appDiscoverability. if present and not blank represent as boolean
        final Boolean appDiscoverability = StringUtils.isNotBlank(params.get("appDiscoverability")) ? Boolean.valueOf(params.get("appDiscoverability")) : null;
        // Both flags are null when absent or blank. Otherwise Boolean.valueOf gives true only for
        // "true" in any letter case, so "yes" or "1" becomes false.
        Team team = Team.newTeam(name, description, appVisibility, appDiscoverability, null);
        // The team must be stored first, because the key and the leader link made next both refer
        // to it.
        manager.create(team);
        DrivenLogger.LOG.info("created team {} [{}]", team.getName(), team.getId());
        // Each new team gets exactly one key from this method.
        Key key = manager.createKey(team);
        DrivenLogger.LOG.info("created key [{}] for team {} [{}]", key.getId(), team.getName(), team.getId());
        // Callers that have no use for the key may pass null as the holder.
        if (keyHolder != null) {
            keyHolder.add(key);
        }
        // setLeader returns the updated team, and that replaces the local reference, so the
        // returned team already has the session user as leader.
        team = manager.setLeader(team, (session.getUser()));
        DrivenLogger.LOG.info("added user {} as leader to team {} [{}]", session.getUser().getName(), team.getName(), team.getId());
        return team;
    }

    /**
     * Returns one team only to admins and members of that team. An unknown id gives 404, anyone
     * else gets 403, and errors give 500.
     */
    @GET
    @Path("/{id}")
    @RequiresSession(SessionType.USER)
    public Response getTeam(@PathParam("id") String id) {
        try {
            User user = session.getUser();
            Team team = manager.getTeam(id);
            // A lookup that finds nothing gives an empty Team rather than null, so isEmpty is the
            // test for not found.
            if (team.isEmpty()) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            // check user is allowed to access team config
            if (!user.getIsAdmin() && !manager.isMember(user, team)) {
                DrivenLogger.LOG.error("only admins and team members may GET team info");
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            return Response.ok(team).build();
        } catch (Exception e) {
            DrivenLogger.LOG.error("error getting team", e);
            return Response.serverError().build();
        }
    }

    /**
     * Soft-deletes one team when the caller is an admin or its leader, then drops it from the
     * session cache. Answers 204 on success and also for a null id, 403 for the fixed id below or
     * a caller without rights, and 500 on errors. deleteTeams counts only a 204 as success.
     */
    @DELETE
    @Path("/{id}")
    @RequiresSession(SessionType.USER)
    public Response deleteTeam(@PathParam("id") String id) {
        if (id == null) {
            return Response.noContent().build();
        }
        // This fixed id is refused before any lookup, so no caller, admins included, can delete
        // that team.
        if ("000000009D0147679D34B0BA00000000".equals(id)) {
            DrivenLogger.LOG.warn("Cannot delete Default team");
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        try {
            User user = session.getUser();
            Team team = manager.getTeam(id);
            // check user is allowed to perform this action
            if (!user.getIsAdmin() && !team.isLeader(user)) {
                DrivenLogger.LOG.error("only admins and team leaders may DELETE a team");
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            DrivenLogger.LOG.info("deleting team with id {}", id);
            // soft delete
            manager.deleteSoft(team);
            // Dropping the team from the session cache stops hasTeam and the session-based
            // listings from still showing it in this session.
            session.removeTeam(team);
        } catch (Exception exception) {
            DrivenLogger.LOG.error("error deleting team with id {}", id, exception);
            return Response.serverError().build();
        }
        return Response.noContent().build();
    }

    /**
     * Bulk delete driven by an "ids" list in the JSON body. Each id goes through deleteTeam, so
     * the same rights checks and the default-team guard apply to every id. A missing body or list
     * gives 204 with no body.
     */
    @DELETE
    @RequiresSession(SessionType.USER)
    public Response deleteTeams(Map<String, Object> params) {
        if (params == null || params.isEmpty() || params.get("ids") == null) {
            return Response.noContent().build();
        }
        List<String> failedEntries = new ArrayList<>();
        // Unchecked cast: the body must hold a list of strings under "ids". A different shape
        // fails later when its elements are used as strings.
        List<String> ids = (List<String>) params.get("ids");
        for (String id : ids) {
            Response response = deleteTeam(id);
            // Any status other than 204, such as 403 or 500, counts as a failure. For ids [a, the
            // fixed default id], where the caller leads a, the result is errors [the default id].
            if (response.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
                failedEntries.add(id);
            }
        }
        Map<String, Object> response = new HashMap<>();
        response.put("errors", failedEntries);
        // The answer is 200 even when every id failed, so clients must read the "errors" list.
        return Response.ok(response).build();
    }

    /**
     * Returns a team's keys under the same rules as getTeam: 404 for an unknown team, and 403
     * unless the caller is an admin or a member.
     */
    @GET
    @Path("/{id}/keys")
    @RequiresSession(SessionType.USER)
    public Response getTeamKeys(@PathParam("id") String id) {
        try {
            User user = session.getUser();
            Team team = manager.getTeam(id);
            if (team.isEmpty()) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            // check user is allowed to access team config
            if (!user.getIsAdmin() && !manager.isMember(user, team)) {
                DrivenLogger.LOG.error("only admins and team members may GET team keys");
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            return Response.ok(manager.getKeys(team)).build();
        } catch (Exception e) {
            DrivenLogger.LOG.error("error getting team keys", e);
            return Response.serverError().build();
        }
    }

    /**
     * Returns a team's members under the same rules as getTeam.
     */
    @GET
    @Path("/{id}/users")
    @RequiresSession(SessionType.USER)
    public Response getTeamUsers(@PathParam("id") String id) {
        try {
            User user = session.getUser();
            Team team = manager.getTeam(id);
            if (team.isEmpty()) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            // check user is allowed to access team config
            if (!user.getIsAdmin() && !manager.isMember(user, team)) {
                DrivenLogger.LOG.error("only admins and team members may GET team users");
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            // Members go out through UserUtil.publicView, not as the stored user entities.
            return Response.ok(UserUtil.publicView(manager.getUsers(team))).build();
        } catch (Exception e) {
            DrivenLogger.LOG.error("error getting team users", e);
            return Response.serverError().build();
        }
    }

    /**
     * Lists the session user's teams as read from the store through the manager, not from the
     * session cache.
     */
    @GET
    @RequiresSession(SessionType.USER)
    public Response getUserTeams() {
        try {
            return Response.ok(manager.getTeams(session.getUser())).build();
        } catch (Exception exception) {
            DrivenLogger.LOG.error("error getting user {} teams", session.getUser().getName(), exception);
            return Response.serverError().build();
        }
    }

    /**
     * Admin-only list of teams. It passes true to getAllTeams, where the listing and data views
     * pass false.
     */
    @GET
    @Path("/all")
    @RequiresSession(SessionType.ADMIN)
    public Response getAllTeams() {
        try {
            return Response.ok(manager.getAllTeams(true)).build();
        } catch (Exception e) {
            DrivenLogger.LOG.error("error getting all teams", e);
            return Response.serverError().build();
        }
    }

    /**
     * Lists the teams the session user may discover, split into the user's own teams ("my")
     * and the rest ("other"), according to the system discoverability settings.
     *
     * @return map with "my" and "other" lists of team id and name
     */
    @GET
    @Path("/list")
    @RequiresSession(SessionType.USER)
    public Response getAllDiscoverableTeams() {
        try {
            List<Team> loadedTeams = new ArrayList<>();
            List<Map<String, String>> userTeams = new ArrayList<>();
            List<Map<String, String>> notUserTeams = new ArrayList<>();
            // allPublic is the system default for discoverability, and canOptOut says whether
            // teams may override it. Together they select one of the four cases below.
            boolean allPublic = props.getAppsDiscoverabilityDefault();
            boolean canOptOut = props.getAppsDiscoverabilityTeamConfigEnabled();
            // Admins see every team whatever the settings are.
            if (session.getUser().getIsAdmin() || (allPublic && !canOptOut)) {
                // case 1: all public and no opt-out (blacklist) or it's an admin so return all teams in the system
                loadedTeams.addAll(manager.getAllTeams(false));
            } else if (!allPublic && !canOptOut) {
                // case 2: not public not able to opt-out. return only user's teams
                loadedTeams.addAll(session.getTeams().values());
            } else {
                // Reached only when canOptOut is true. allPublic then chooses between hiding teams
                // that opted out and showing only teams that opted in.
                if (allPublic) {
                    // case 3: all public and able to opt out. return all user's teams and teams that did not opt out
                    Set<String> optedOutTeamIds = manager.getTeamIdsForDiscoverability(false);
                    // The user's own teams are taken out of the opt-out set, so they stay listed
                    // even if they opted out. For example, opted-out {t1, t2} with the user in t2
                    // leaves {t1}, so only t1 is hidden. This alters the set the manager returned.
                    optedOutTeamIds.removeAll(session.getTeams().keySet());
                    List<Team> allTeams = manager.getAllTeams(false);
                    for (Team team : allTeams) {
                        if (!optedOutTeamIds.contains(team.getId())) {
                            loadedTeams.add(team);
                        }
                    }
                } else {
                    // case 4: not all public and able to opt in. return all user's teams and teams who opted in
                    List<String> ids = new ArrayList<>();
                    // The ids are copied into a list so the user's own teams can be removed before
                    // loading.
                    ids.addAll(manager.getTeamIdsForDiscoverability(true));
                    // Own teams are removed so none is loaded twice, since they are added from the
                    // session cache next. For example, opted-in {t1, t3} with the user in t3 loads
                    // t1 from the store and t3 from the session.
                    ids.removeAll(session.getTeams().keySet());
                    loadedTeams.addAll(manager.getTeams(ids));
                    loadedTeams.addAll(session.getTeams().values());
                }
            }
            // Teams are split by the session cache: a team the user belongs to goes to "my" and
            // any other to "other". Each entry exposes only the team's id and name.
            for (Team team : loadedTeams) {
                Map<String, String> teamEntry = new HashMap<>();
                teamEntry.put("id", team.getId());
                teamEntry.put("name", team.getName());
                if (session.getTeams().containsKey(team.getId())) {
                    userTeams.add(teamEntry);
                } else {
                    notUserTeams.add(teamEntry);
                }
            }
            Map<String, List<Map<String, String>>> result = new HashMap<>();
            result.put("my", userTeams);
            result.put("other", notUserTeams);
            return Response.ok(result).build();
        } catch (Exception e) {
            DrivenLogger.LOG.error("error getting all discoverable teams", e);
            return Response.serverError().build();
        }
    }

    /**
     * Removes one user from a team. Admins and the team leader may remove anyone, and any user may
     * remove themselves. An unknown team or user gives 404, a target who leads the team gives 400,
     * and a target who is not a member gives 200 because nothing needs doing.
     */
    @DELETE
    @Path("/{id}/users/{userId}")
    @RequiresSession(SessionType.USER)
    public Response removeUser(@PathParam("id") String id, @PathParam("userId") String userId) {
        try {
            Team team = manager.getTeam(id);
            if (team.isEmpty()) {
                DrivenLogger.LOG.error("team id {} does not exist", id);
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            User removeUser = manager.getUser(userId);
            if (removeUser.isEmpty()) {
                DrivenLogger.LOG.error("unknown user id {}", userId);
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            // check user is allowed to perform this action: admins, team leaders, or members leaving the team
            User user = session.getUser();
            // The third test is the one that lets a member leave a team on their own.
            if (!user.getIsAdmin() && !team.isLeader(user) && !removeUser.getId().equals(user.getId())) {
                DrivenLogger.LOG.error("only admins and team leaders may remove other users from a team");
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            boolean removed = TeamHandler.removeUserFromTeam(team, removeUser, manager, session);
            // removeUserFromTeam returns false only for an empty user or the leader. The user was
            // already checked as not empty above, so 400 here means the target leads the team.
            return removed ? Response.ok().build() : Response.status(Response.Status.BAD_REQUEST).build();
        } catch (Exception e) {
            DrivenLogger.LOG.error("error removing team user", e);
            return Response.serverError().build();
        }
    }

    /**
     * Shared by removeUser and removeUsers after their own rights checks, and it makes no rights
     * check itself. Returns false when the user is empty or is the team's leader, so the leader is
     * never removed this way. Returns true when the user was removed or was not a member. Storage
     * errors propagate as IOException.
     */
    static boolean removeUserFromTeam(Team team, User removeUser, EntityManager manager, DrivenSession session) throws IOException {
        if (removeUser.isEmpty()) {
            return false;
        }
        if (team.isLeader(removeUser)) {
            DrivenLogger.LOG.error("user {} is leader of team {} and may not remove self", removeUser.getName(), team.getName());
            return false;
        } else {
            if (!manager.isMember(removeUser, team)) {
                DrivenLogger.LOG.error("user {} is not a member of team {}, nothing to remove", removeUser.getName(), team.getName());
                // A non-member counts as success, so bulk removals do not report users who were
                // already gone.
                return true;
            } else {
                manager.removeUser(removeUser, team);
                DrivenLogger.LOG.info("removed user {} from team {}", removeUser.getName(), team.getName());
                // refresh team for user
                if (removeUser.getId().equals(session.getUser().getId())) {
                    DrivenLogger.LOG.info("team {} removed from user {} session", team.getName(), removeUser.getName());
                    session.removeTeam(team);
                }
            }
        }
        return true;
    }

    /**
     * Bulk removal of users from one team. Only the leader or an admin may call it, unlike
     * removeUser, which also lets members leave. Unknown users, the leader and ids that hit
     * storage errors are listed under "errors", and the answer is 200.
     */
    @DELETE
    @Path("/{id}/users")
    @RequiresSession(SessionType.USER)
    public Response removeUsers(@PathParam("id") String teamId, Map<String, Object> params) {
        if (params == null || params.isEmpty() || params.get("ids") == null) {
            return Response.noContent().build();
        }
        List<String> failedEntries = new ArrayList<>();
        List<String> ids = (List<String>) params.get("ids");
        final Team team;
        try {
            // The team is loaded once and reused for every id in the loop.
            team = manager.getTeam(teamId);
            if (!team.isLeader(session.getUser()) && !session.getUser().getIsAdmin()) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
        } catch (IOException exception) {
            DrivenLogger.LOG.error("error loading team with id {}", teamId, exception);
            return Response.serverError().build();
        }
        // Each id has its own try block, so a failure for one user does not stop the removal of
        // the rest.
        for (String id : ids) {
            try {
                User removeUser = manager.getUser(id);
                if (removeUser.isEmpty()) {
                    DrivenLogger.LOG.error("unknown user id {}", id);
                    failedEntries.add(id);
                    continue;
                }
                boolean removed = TeamHandler.removeUserFromTeam(team, removeUser, manager, session);
                if (!removed) {
                    failedEntries.add(id);
                }
            } catch (IOException ioe) {
                DrivenLogger.LOG.error("error deleting link (id: {}) for team with id {}", ids, teamId, ioe);
                failedEntries.add(id);
            }
        }
        Map<String, Object> response = new HashMap<>();
        response.put("errors", failedEntries);
        return Response.ok(response).build();
    }

    /**
     * Makes userId the leader of team id. Only an admin or the current leader may do this. An
     * unknown team or user gives 404, and the answer carries the updated team returned by
     * setLeader.
     */
    @PUT
    @Path("/{id}/change-leader/{userId}")
    @RequiresSession(SessionType.USER)
    public Response deposeLeadership(@PathParam("id") String id, @PathParam("userId") String userId) {
        try {
            Team team = manager.getTeam(id);
            if (team.isEmpty()) {
                DrivenLogger.LOG.error("team {} does not exist", id);
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            // check access
            boolean canChange = session.getUser().getIsAdmin() || team.isLeader(session.getUser());
            // Access is checked before the new leader is looked up, so a caller without rights
            // gets 403 even for an unknown userId.
            if (!canChange) {
                DrivenLogger.LOG.error("user {} does not have permission to change team {} leader", session.getUser().getName(), team.getName());
                return Response.status(Response.Status.FORBIDDEN).build();
            }

            // get new leader
            User user = manager.getUser(userId);
            // if exists, promote
            if (user.isEmpty()) {
                DrivenLogger.LOG.error("user {} does not exist", userId);
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            // change leader to given user
            Team updated = manager.setLeader(team, user);

            DrivenLogger.LOG.error("changed leader of team {} to user {}", team.getName(), user.getName());
            return Response.ok(updated).build();
        } catch (Exception e) {
            DrivenLogger.LOG.warn("exception", e);
            return Response.serverError().build();
        }
    }

    /**
     * Get the invitiations for a Team
     *
     * @param id team id
     * @return the team's invitations with invitee names
     */
    @GET
    @Path("/{id}/invitations")
    @RequiresSession(SessionType.USER)
    public Response getInvitations(@PathParam("id") String id) {
        try {
            Team team = manager.getTeam(id);
            if (team.isEmpty()) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            // Only admins and the team leader may list invitations. Plain members get 403 here,
            // though they may read the team itself.
            boolean canList = session.getUser().getIsAdmin() || team.isLeader(session.getUser());
            if (!canList) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }

            List<Invitation> invites = manager.getInvitations(team);

            // expose invitee name alongside each invitation
            List<Map> items = new ArrayList<>();
            // Each invitation needs its own user lookup. An invitation whose invitee no longer
            // resolves is left out of the list and does not fail the request.
            for (Invitation invitation : invites) {
                // get username
                User user = manager.getUser(invitation.getUserId());
                if (!user.isEmpty()) {
                    Map<String, Object> item = new HashMap<>();
                    item.put("invitation", invitation);
                    item.put("name", user.getName());
                    items.add(item);
                }
            }

            return Response.ok(items).build();
        } catch (Exception e) {
            DrivenLogger.LOG.warn("exception", e);
            return Response.serverError().build();
        }
    }

    /**
     * Get counts for Team features
     *
     * @param id team id
     * @return counts for Apps, Users, Invites for a Team
     */
    @GET
    @Path("/{id}/stats")
    @RequiresSession(SessionType.USER)
    public Response getStats(@PathParam("id") String id) {
        try {
            Team team = manager.getTeam(id);
            if (team.isEmpty()) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            // Membership here comes from the session cache through hasTeam, unlike getTeam, which
            // asks the manager.
            boolean canList = session.getUser().getIsAdmin() || session.hasTeam(team);
            if (!canList) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }

            // Each of the three counts comes from its own manager query on the same team.
            Map<String, Object> map = new HashMap<>();
            map.put("invites", manager.invitationCount(team));
            map.put("members", manager.userCount(team));
            map.put("apps", manager.bindingCount(team));

            return Response.ok(map).build();
        } catch (Exception e) {
            DrivenLogger.LOG.warn("exception", e);
            return Response.serverError().build();
        }
    }

    @PUT
    @Path("/{id}")
    @RequiresSession(SessionType.USER)
    public Response update(@PathParam("id") String id, Map<String, String> params) {
        try {
            // name and desc
            String name = params.get("name");
            // The body keys for the flags here are "visibility" and "discoverability", not the
            // "appVisibility" and "appDiscoverability" used at creation. They are parsed the same
            // way: absent or blank gives null, "true" gives true and any other text gives false.
            String description = params.get("description");
            // check params - name MUST be present
            if (StringUtils.isBlank(name)) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            // get appVisibility. if present and not blank represent as boolean
            final Boolean appVisibility = StringUtils.isNotBlank(params.get("visibility")) ? Boolean.valueOf(params.get("visibility")) : null;
            // get appDiscoverability. if present and not blank represent as boolean
            final Boolean appDiscoverability = StringUtils.isNotBlank(params.get("discoverability")) ? Boolean.valueOf(params.get("discoverability")) : null;
            // lookup if team exists
            Team stored = manager.getTeam(id);
            // An unknown id gives 400 here, where the read endpoints give 404.
            if (stored.isEmpty()) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            // see if user is allowed to update
            final boolean canChange;
            // Only an admin or the stored team's leader may edit the team.
            canChange = session.getUser().getIsAdmin() || stored.isLeader(session.getUser());
            if (!canChange) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            // The trailing null matches the final argument createTeamRecord passes to
            // Team.newTeam.
            Team edited = manager.update(stored, name, description, appVisibility, appDiscoverability, null);
            DrivenLogger.LOG.info("updated team {} to {} [{}], appVisibility: {}. appDiscoverability: {}", stored.getName(), edited.getName(), edited.getDescription(), edited.getAppVisibility(), edited.getAppDiscoverability());
            // The cached copy is replaced only when the session already holds this team, so an
            // admin who edits another team does not gain it in their session.
            if (session.hasTeam(edited)) {
                session.addTeam(edited);
            }
            return Response.ok(edited).build();
        } catch (Exception exception) {
            DrivenLogger.LOG.warn("exception", exception);
            return Response.serverError().build();
        }
    }

    /**
     * Soft deletes a Team, removing all non-leader Members.
     *
     * @param id team id
     */
    @PUT
    @Path("/{id}/soft")
    @RequiresSession(SessionType.USER)
    public Response stripTeamOfUsers(@PathParam("id") String id) {
        try {
            // check session
            if (!session.hasTeam(id)) {
                // A caller whose session does not hold the team gets 401 before the team is even
                // loaded, and this applies to admins too.
                return Response.status(Response.Status.UNAUTHORIZED).build();
            }
            Team team = manager.getTeam(id);
            if (team.isEmpty()) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            User user = session.getUser();
            if (team.isLeader(user) || user.getIsAdmin()) {
                List<User> users = manager.getUsers(team);
                // Members are removed one at a time. An error part way leaves the earlier members
                // removed and answers 500.
                for (User member : users) {
                    // The leader is kept, so the team is left with its leader as its only member.
                    // Only memberships are removed, and the team record gets no other call here.
                    if (!team.isLeader(member)) {
                        manager.removeUser(member, team);
                    }
                }
                DrivenLogger.LOG.info("soft deleted {}, removed all non-leader members", team.getName());
                return Response.noContent().build();
            } else {
                DrivenLogger.LOG.error("{} may not soft-delete team {}, must be leader or admin", user.getName(), team.getName());
                return Response.status(Response.Status.UNAUTHORIZED).build();
            }
        } catch (Exception exception) {
            DrivenLogger.LOG.warn("exception", exception);
            return Response.serverError().build();
        }
    }

    /**
     * Softdelete, migrating users, keys, and bindings (apps) to a different Team
     * and deleting outstanding invitations.
     *
     * @param id source team id
     * @param targetId target team id
     */
    @PUT
    @Path("/{id}/migrate/{targetId}")
    @RequiresSession(SessionType.USER)
    public Response softDeleteTeam(@PathParam("id") String id, @PathParam("targetId") String targetId) {
        try {
            // check site-admin
            if (!session.getUser().getIsAdmin() || (!session.hasTeam(id) && !session.hasTeam(targetId))) {
                // To get past this check the caller must be an admin whose session holds at least
                // one of the two teams. Anyone else gets 401.
                return Response.status(Response.Status.UNAUTHORIZED).build();
            }
            // check source and target not the same
            if (id.equals(targetId)) {
                // When source and target are the same there is nothing to move, so the answer is
                // 204.
                return Response.noContent().build();
            }
            // check both source and target exist
            User user = session.getUser();
            Team from = manager.getTeam(id);
            Team to = manager.getTeam(targetId);
            if (from.isEmpty() || to.isEmpty()) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            // check current user is group leader
            if (from.isLeader(user) || user.getIsAdmin()) {
                // remove users without changing leader
                List<User> users = manager.getUsers(from);
                // Every source member, the leader included, is added to the target unless already
                // there, but only non-leaders are removed from the source. The source leader
                // therefore ends up in both teams. The steps run in order: members, keys,
                // bindings, invitations. An error answers 500, and the earlier steps stay applied.
                for (User member : users) {
                    if (!from.isLeader(member)) {
                        manager.removeUser(member, from);
                        DrivenLogger.LOG.info("removed user {} from team {}, migrated to team {}", member.getName(), from.getName(), to.getName());
                    }
                    if (!manager.isMember(member, to)) {
                        manager.addUser(member, to);
                        DrivenLogger.LOG.info("migrated user {} from team {}, migrated to team {}", member.getName(), from.getName(), to.getName());
                    }
                }
                // migrate keys
                List<Key> keys = manager.getKeys(from);
                for (Key key : keys) {
                    // claimKey assigns each of the source team's keys to the target team.
                    manager.claimKey(key, to);
                    DrivenLogger.LOG.info("migrated key {} from team {}, migrated to team {}", key.getId(), from.getName(), to.getName());
                }
                // migrate bindings (internally)
                List<Binding> bindings = manager.getBindings(from);
                for (Binding binding : bindings) {
                    // Each binding is deleted first and then bound again to the target for the
                    // same app in the app's index, which the binding holds.
                    manager.delete(binding);
                    manager.bind(binding.getAppId(), to, binding.getIndex());
                    DrivenLogger.LOG.info("migrated app {} from team {}, migrated to team {}", binding.getAppId(), from.getName(), to.getName());
                }
                // delete all invitations
                List<Invitation> invites = manager.getInvitations(from);
                // Invitations are deleted rather than moved, so pending invitees must be invited
                // to the target team again.
                for (Invitation invite : invites) {
                    manager.delete(invite);
                    DrivenLogger.LOG.info("deleted outstanding invitation {} to team {}", invite.getId(), from.getName());
                }
                // send reply
                return Response.noContent().build();
            } else {
                DrivenLogger.LOG.error("{} may not migrate team {} items to team {}, must be leader", user.getName(), from.getName(), to.getName());
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
        } catch (Exception exception) {
            DrivenLogger.LOG.warn("exception", exception);
            return Response.serverError().build();
        }
    }

    /**
     * Removes one external link from a team. Only the leader or an admin may do this. A null
     * linkId gives 204, success gives 200 and errors give 500.
     */
    @DELETE
    @Path("/{teamId}/links/{linkId}")
    @RequiresSession(SessionType.USER)
    public Response deleteLink(@PathParam("teamId") String teamId, @PathParam("linkId") String linkId) {
        if (linkId == null) {
            return Response.noContent().build();
        }
        final Team requestedTeam;
        try {
            requestedTeam = manager.getTeam(teamId);
            if (!requestedTeam.isLeader(session.getUser()) && !session.getUser().getIsAdmin()) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            // removeLink takes the team id and returns the updated team, which is put in the
            // session cache. This happens whether or not the session held the team before, unlike
            // update.
            Team upd = manager.removeLink(teamId, linkId);
            session.addTeam(upd);
        } catch (Exception exception) {
            DrivenLogger.LOG.error("error deleting link for team with id {}", teamId, exception);
            return Response.serverError().build();
        }
        return Response.ok().build();
    }

    /**
     * Bulk removal of external links. Only the leader or an admin may call it, and each id is
     * removed separately, with failures listed under "errors" and a 200.
     */
    @DELETE
    @Path("/{teamId}/links")
    @RequiresSession(SessionType.USER)
    public Response deleteLinks(@PathParam("teamId") String teamId, Map<String, Object> params) {
        if (params == null || params.isEmpty() || params.get("ids") == null) {
            return Response.noContent().build();
        }
        List<String> failedEntries = new ArrayList<>();
        final Team requestedTeam;
        List<String> ids = (List<String>) params.get("ids");
        try {
            requestedTeam = manager.getTeam(teamId);
            if (!requestedTeam.isLeader(session.getUser()) && !session.getUser().getIsAdmin()) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
        } catch (Exception exception) {
            DrivenLogger.LOG.error("error loading team with id {}", teamId, exception);
            return Response.serverError().build();
        }
        // The cache is refreshed after each removal, so it reflects every removal that succeeded.
        // Only IOException is caught for each id; any other exception leaves the loop and the
        // method.
        for (String id : ids) {
            try {
                Team upd = manager.removeLink(teamId, id);
                session.addTeam(upd);
            } catch (IOException ioe) {
                DrivenLogger.LOG.error("error deleting link (id: {}) for team with id {}", ids, teamId, ioe);
                failedEntries.add(id);
            }
        }
        Map<String, Object> response = new HashMap<>();
        response.put("errors", failedEntries);
        return Response.ok(response).build();
    }

    /**
     * Adds an external link from the body, which must contain the keys "name", "type" and
     * "baseURL". Only the leader or an admin may do this, and the answer holds the team's whole
     * externalLinks list after the add.
     */
    @POST
    @Path("/{teamId}/links")
    @RequiresSession(SessionType.USER)
    public Response createLink(@PathParam("teamId") String teamId, Map<String, String> params) {
        // Only the presence of the keys is checked, so blank values pass, unlike createMsgRule.
        if (!params.containsKey("name") || !params.containsKey("type") || !params.containsKey("baseURL")) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        final Team requestedTeam;
        try {
            requestedTeam = manager.getTeam(teamId);
            if (!requestedTeam.isLeader(session.getUser()) && !session.getUser().getIsAdmin()) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            Team upd = manager.addLink(teamId, params);
            session.addTeam(upd);
            Map<String, Object> links = new HashMap<>();
            links.put("externalLinks", upd.getExternalLinks());
            return Response.ok(links).build();
        } catch (Exception exception) {
            DrivenLogger.LOG.error("error adding link to team with id {}", teamId, exception);
            return Response.serverError().build();
        }
    }

    /**
     * Removes one message rule from a team. Only the leader or an admin may do this, and the
     * updated team replaces the session's cached copy.
     */
    @DELETE
    @Path("/{teamId}/msgRules/{ruleId}")
    @RequiresSession(SessionType.USER)
    public Response deleteMsgRule(@PathParam("teamId") String teamId, @PathParam("ruleId") String ruleId) {
        if (ruleId == null) {
            return Response.noContent().build();
        }
        final Team requestedTeam;
        try {
            requestedTeam = manager.getTeam(teamId);
            if (!requestedTeam.isLeader(session.getUser()) && !session.getUser().getIsAdmin()) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            Team upd = manager.removeMsgRule(teamId, ruleId);
            session.addTeam(upd);
        } catch (Exception exception) {
            DrivenLogger.LOG.error("error deleting msg rule for team with id {}", teamId, exception);
            return Response.serverError().build();
        }
        return Response.ok().build();
    }

    /**
     * Bulk removal of message rules. It follows the same pattern as deleteLinks: one rights check,
     * a removal and cache refresh for each id, and failures under "errors" with a 200.
     */
    @DELETE
    @Path("/{teamId}/msgRules")
    @RequiresSession(SessionType.USER)
    public Response deleteMsgRules(@PathParam("teamId") String teamId, Map<String, Object> params) {
        if (params == null || params.isEmpty() || params.get("ids") == null) {
            return Response.noContent().build();
        }
        List<String> failedEntries = new ArrayList<>();
        List<String> ids = (List<String>) params.get("ids");
        final Team requestedTeam;
        try {
            requestedTeam = manager.getTeam(teamId);
            if (!requestedTeam.isLeader(session.getUser()) && !session.getUser().getIsAdmin()) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
        } catch (Exception exception) {
            DrivenLogger.LOG.error("error loading team with id {}", teamId, exception);
            return Response.serverError().build();
        }
        for (String id : ids) {
            try {
                Team upd = manager.removeMsgRule(teamId, id);
                session.addTeam(upd);
            } catch (IOException ioe) {
                DrivenLogger.LOG.error("error deleting msg rule (id: {}) for team with id {}", ids, teamId, ioe);
                failedEntries.add(id);
            }
        }
        Map<String, Object> response = new HashMap<>();
        response.put("errors", failedEntries);
        return Response.ok(response).build();
    }

    /**
     * Adds a message rule from the body. "onEvent", "connId" and "template" must each be present
     * and not blank, otherwise the answer is 400. The answer holds the team's whole messageRules
     * list.
     */
    @POST
    @Path("/{teamId}/msgRules")
    @RequiresSession(SessionType.USER)
    public Response createMsgRule(@PathParam("teamId") String teamId, Map<String, String> params) {
        if (StringUtils.isBlank(params.get("onEvent")) || StringUtils.isBlank(params.get("connId")) || StringUtils.isBlank(params.get("template"))) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        final Team requestedTeam;
        try {
            requestedTeam = manager.getTeam(teamId);
            if (!requestedTeam.isLeader(session.getUser()) && !session.getUser().getIsAdmin()) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            Team team = manager.addMsgRule(teamId, params);
            session.addTeam(team);
            Map<String, Object> msgRules = new HashMap<>();
            msgRules.put("messageRules", team.getMessageRules());
            return Response.ok(msgRules).build();
        } catch (Exception exception) {
            DrivenLogger.LOG.error("error adding msg rule to team with id {}", teamId, exception);
            return Response.serverError().build();
        }
    }

    /**
     * Admin-only bulk add of users to a team. Each id is passed to addTeamUsers on its own, so one
     * bad id does not block the others. Any exception for an id puts that id under "errors".
     */
    @POST
    @Path("/{teamId}/users")
    @RequiresSession(SessionType.ADMIN)
    public Response addTeamUsers(@PathParam("teamId") String teamId, Map<String, Object> params) {
        if (params == null || params.isEmpty() || params.get("ids") == null) {
            return Response.noContent().build();
        }
        final Team requestedTeam;
        try {
            requestedTeam = manager.getTeam(teamId);
        } catch (Exception exception) {
            DrivenLogger.LOG.error("error retrieving team with id {}", teamId, exception);
            return Response.serverError().build();
        }
        List<String> failedEntries = new ArrayList<>();
        List<String> ids = (List<String>) params.get("ids");
        for (String id : ids) {
            try {
                manager.addTeamUsers(requestedTeam, new String[]{id});
            } catch (Exception exception) {
                DrivenLogger.LOG.error("error adding user with id {} to team with id {}", id, teamId, exception);
                failedEntries.add(id);
            }
        }
        // The team cached in the admin's session is the one loaded before the users were added.
        session.addTeam(requestedTeam);
        Map<String, Object> response = new HashMap<>();
        response.put("errors", failedEntries);
        return Response.ok(response).build();
    }

    /**
     * Returns the logged in users Teams and UserInvitations. Response format is:
     * {
     * "teams":[team,...],
     * "invitations":[userInvitation,...]
     * }
     * UserInvitation adds the name of the team to the Invitation.
     */
    @GET
    @Path("/data")
    @RequiresSession(SessionType.USER)
    public Response getTeamsData() {
        try {
            TeamData response = new TeamData();
            // Get User's team, format list of team objects
            List<Team> storedTeams = manager.getTeams(session.getUser());

            // The ids are gathered so app counts for all the user's teams come from one
            // teamAppCounts call.
            List<String> teamIDs = new ArrayList<>();
            for (Team team : storedTeams) {
                teamIDs.add(team.getId());
            }

            Map<String, Number> appCounts = manager.teamAppCounts(teamIDs);
            // Membership counts are fetched once, with no filter, and then looked up by team id in
            // the loop.
            Map<String, Integer> memberCount = manager.teamMembershipCounts();

            for (Team team : storedTeams) {
                // Each team costs one leader lookup and one key query.
                User leader = UserUtil.publicView(manager.getUser(team.getLeaderId()));
                List<Key> keys = manager.getKeys(team);

                Map<String, Integer> counts = new HashMap<>();

                Map<String, Object> item = Maps.newHashMap();
                item.put("id", team.getId());
                item.put("name", team.getName());
                item.put("leader", leader);
                item.put("keys", keys);
                // If memberCount has no entry for a team, "members" holds null. appCount below
                // falls back to 0 in the same case.
                counts.put("members", memberCount.get(team.getId()));
                item.put("counts", counts);
                item.put("appCount", appCounts.containsKey(team.getId()) ? appCounts.get(team.getId()).intValue() : 0);
                item.put("appVisibility", team.getAppVisibility());
                item.put("appDiscoverability", team.getAppDiscoverability());

                response.addTeam(item);
            }
            // Virtual "users" team
            Team myTeams = Team.makeUsersTeam();
            // The virtual "users" group is always listed for every caller.
            Map<String, Object> item = Maps.newHashMap();
            item.put("id", myTeams.getId());
            item.put("name", myTeams.getName());
            response.addTeamGroup(item);
            // Virtual "all" team
            if (props.getAppsDiscoverabilityDefault() || props.getAppsDiscoverabilityTeamConfigEnabled() || session.getUser().getIsAdmin()) {
                // The virtual "all" group is listed when discoverability is on by default, when
                // teams may configure it, or when the caller is an admin. These are the settings
                // under which getAllDiscoverableTeams can return teams beyond the user's own.
                Team allTeams = Team.makeAllTeam();
                item = Maps.newHashMap();
                item.put("id", allTeams.getId());
                item.put("name", allTeams.getName());
                response.addTeamGroup(item);
            }
            // Get User's invitations, format list of invitation objects
            List<Invitation> storedInvitations = manager.getInvitations(session.getUser());
            // Each invitation needs one team lookup so its entry can carry the team's name.
            for (Invitation invitation : storedInvitations) {
                Team team = manager.getTeam(invitation.getTeamId());
                UserInvitation userInvitation = new UserInvitation(team.getName(), invitation);
                response.addInvitation(userInvitation);
            }
            // Response
            return Response.ok(response).build();
        } catch (Exception exception) {
            DrivenLogger.LOG.error("error gathering team data", exception);
            return Response.serverError().build();
        }
    }

    /**
     * Creates a team with the same validation and steps as createTeam. The answer is then
     * getOneTeamData for the new id, which reloads the team from the store and answers 200 rather
     * than 201.
     */
    @POST
    @Path("/data")
    @RequiresSession(SessionType.USER)
    public Response createTeamAndReturnData(Map<String, String> params) {
        try {
            // check params - name MUST be present
            if (!params.containsKey("name") || StringUtils.isBlank(params.get("name"))) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            // create team and association keys
            List<Key> keys = new ArrayList<>();
            Team team = createTeamRecord(params, keys);
            // add to session
            session.addTeam(team);
            // return item
            return getOneTeamData(team.getId());
        } catch (Exception e) {
            DrivenLogger.LOG.error("error creating namespace", e);
            return Response.serverError().build();
        }
    }

    /**
     * Admin-only summary of every team that is not deleted. Each entry holds its counts, creation
     * date, last user added and first and last app binding dates.
     */
    @GET
    @Path("/data/all")
    @RequiresSession(SessionType.ADMIN)
    public Response getAllTeamsData() {
        TeamData response = new TeamData();
        try {
            List<Team> teams = manager.getAllTeams(false);
            // Passes null here, where getTeamsData passes its list of team ids.
            Map<String, Number> appCounts = manager.teamAppCounts(null);
            Map<String, Integer> memberCounts = manager.teamMembershipCounts();
            // Each team id maps to a nested map. The date of the latest added user is read from
            // key "max" inside that map's "max" entry.
            Map<String, Map<String, Object>> latestUserDates = manager.getMaxUserCreatedDateForTeams(null);

            for (Team team : teams) {
                // Boolean.TRUE.equals treats a null deleted flag as not deleted, so only teams
                // flagged true are skipped.
                if (Boolean.TRUE.equals(team.getDeleted())) {
                    continue;
                }

                // A failure while building one team's entry is logged and that team is left out.
                // The other teams are still returned.
                try {
                    Map<String, Object> item = new HashMap<>();
                    item.put("id", team.getId());
                    item.put("name", team.getName());
                    item.put("created", team.getCreated());
                    item.put("memberCount", memberCounts.containsKey(team.getId()) ? memberCounts.get(team.getId()).intValue() : 0);
                    item.put("appCount", appCounts.containsKey(team.getId()) ? appCounts.get(team.getId()).intValue() : 0);
                    item.put("lastUserAdded", latestUserDates.containsKey(team.getId()) ? ((Map) latestUserDates.get(team.getId()).get("max")).get("max") : null);
                    item.put("appVisibility", team.getAppVisibility());
                    item.put("appDiscoverability", team.getAppDiscoverability());
                    // The min/max binding dates are fetched only for teams with at least one app,
                    // which saves a query for every team without apps.
                    if (appCounts.containsKey(team.getId()) && appCounts.get(team.getId()).intValue() > 0) {
                        Map<String, Number> minMaxAppDates = manager.getMinMaxAppDatesForTeam(team.getId());
                        item.put("firstAppBinding", minMaxAppDates.get("min"));
                        item.put("lastAppBinding", minMaxAppDates.get("max"));
                    }
                    response.addTeam(item);
                } catch (Exception exception) {
                    DrivenLogger.LOG.error("error getting data for team {} with id {}", exception, team.getName(), team.getId());
                }
            }
        } catch (IOException exception) {
            // Only an IOException from the bulk queries before the loop turns into a 500.
            DrivenLogger.LOG.error("error getting teams data", exception);
            return Response.serverError().build();
        }
        return Response.ok(response).build();
    }

    /**
     * Returns the full detail view of one team: members, leader, keys, app count, links, message
     * rules, visibility and discoverability settings, and named invitations. The access check runs
     * after all of this is gathered. Only admins and members receive the data, and everyone else
     * gets 403.
     */
    @GET
    @Path("/data/{id}")
    @RequiresSession(SessionType.USER)
    public Response getOneTeamData(@PathParam("id") String id) {
        try {
            User user = session.getUser();
            Team team = manager.getTeam(id);
            Map<String, Object> data = new HashMap<>();
            // Highlights
            User leader = UserUtil.publicView(manager.getUser(team.getLeaderId()));
            List<Invitation> invitations = manager.getInvitations(team);
            List<User> members = UserUtil.publicView(manager.getUsers(team));
            List<Map> invites = new ArrayList<>();
            List<Key> keys = manager.getKeys(team);
            // Only apps are counted here. The member count is the size of the "members" list.
            Map<String, Number> counts = new HashMap<>();
            // note: users already counted with membership
            counts.put("apps", manager.bindingCount(team));

            // config
            data.put("id", team.getId());
            data.put("name", team.getName());
            // highlights
            data.put("members", members);
            data.put("created", team.getCreated());
            data.put("leader", leader);
            data.put("keys", keys);
            data.put("counts", counts);
            data.put("externalLinks", team.getExternalLinks());
            data.put("messageRules", team.getMessageRules());

            // Pairs the team's own visibility setting with the system default and with whether
            // team config of visibility is enabled.
            Map<String, Object> visibility = new HashMap<>();
            visibility.put("team", team.getAppVisibility());
            visibility.put("system", props.getAppsVisibilityDefault());
            visibility.put("canEdit", props.getAppsVisibilityTeamConfigEnabled());
            data.put("visibility", visibility);

            // Built the same way as the visibility map, from the discoverability settings.
            Map<String, Object> discoverabilty = new HashMap<>();
            discoverabilty.put("team", team.getAppDiscoverability());
            discoverabilty.put("system", props.getAppsDiscoverabilityDefault());
            discoverabilty.put("canEdit", props.getAppsDiscoverabilityTeamConfigEnabled());
            data.put("discoverability", discoverabilty);

            // expose invitee name alongside each invitation
            for (Invitation invitation : invitations) {
                // get username
                User invitee = manager.getUser(invitation.getUserId());
                // Invitations whose invitee no longer resolves are left out, as in getInvitations.
                if (!invitee.isEmpty()) {
                    Map<String, Object> item = new HashMap<>();
                    item.put("invitation", invitation);
                    item.put("name", invitee.getName());
                    invites.add(item);
                }
            }
            data.put("invitations", invites);
            // check user is allowed to access team config
            if (user.getIsAdmin() || manager.isMember(user, team)) {
                return Response.ok(data).build();
            } else {
                DrivenLogger.LOG.error("only admins and team members may GET team info");
                return Response.status(Response.Status.FORBIDDEN).build();
            }
        } catch (Exception exception) {
            DrivenLogger.LOG.error("error getting team data", exception);
            return Response.serverError().build();
        }
    }

    /**
     * Collects team entries, user invitations and virtual team groups for the team data views.
     */
    public static class TeamData {
        /**
         * Team entries are plain maps built by the handlers, so their keys differ between the user
         * view and the admin view.
         */
        final List<Map> teams;
        final List<UserInvitation> invitations;
        /**
         * Team groups hold the virtual "users" and "all" entries.
         */
        final List<Map> teamGroups = Lists.newArrayList();

        public List<Map> getTeams() {
            return teams;
        }

        public List<Map> getTeamGroups() {
            return teamGroups;
        }

        public List<UserInvitation> getInvitations() {
            return invitations;
        }

        /**
         * All three lists start empty, so the getters never return null even when nothing was
         * added.
         */
        public TeamData() {
            teams = Lists.newArrayList();
            invitations = Lists.newArrayList();
        }

        public void addTeam(Map team) {
            this.teams.add(team);
        }

        public void addInvitation(UserInvitation invitation) {
            this.invitations.add(invitation);
        }

        public void addTeamGroup(Map team) {
            teamGroups.add(team);
        }
    }

    /**
     * Decorate the Invitation with team name, for UI views.
     */
    public static class UserInvitation extends Invitation {
        /**
         * The team's name, which getTeamsData reads from the invitation's team.
         */
        final String team;

        /**
         * Copies every field of the given invitation through the superclass constructor and adds
         * the team name beside them.
         */
        public UserInvitation(String team, Invitation invitation) {
            super(invitation.getId(), invitation.getUserId(), invitation.getCreatorId(), invitation.getTeamId(), invitation.getAccepted(),
                    invitation.getCreated(), invitation.getModified());
            this.team = team;
        }

        public String getTeam() {
            return team;
        }
    }
}
