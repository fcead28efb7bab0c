/*
 * Serves the JAX-RS endpoints under "user" for listing, looking up, creating, updating,
 * deactivating and deleting accounts, and for changing team membership, passwords, login, logout,
 * invitations and two date-histogram reports. Guice builds one instance per request
 * (RequestScoped) with a UserClient and an EntityManager that share the same ES client provider;
 * reads and most writes go through the manager, while deletes, name checks, reports and some
 * updates go through the client. The per-request DrivenSession holds the signed-in user and their
 * teams: login fills it, permission checks read it, and updates to the caller's own account or
 * teams write back into it. Bulk endpoints call the single-item methods and collect each item
 * whose status is not the success code into an "errors" list, returned with 200. Failures are
 * mostly logged and mapped to 500, except that a CommunicationException cause is mapped to 503.
 */
package driven.server.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.DrivenException;
import driven.common.DrivenProps;
import driven.common.datamodel.entity.UserUtil;
import driven.common.datamodel.entity.UserValidator;
import driven.common.es.ESUtil;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.entity.EntityManager;
import driven.common.es.client.entity.UserClient;
import driven.common.util.logging.DrivenLogger;
import driven.management.entity.Entity;
import driven.management.entity.Invitation;
import driven.management.entity.Relation;
import driven.management.entity.Team;
import driven.management.entity.Ticket;
import driven.management.entity.User;
import driven.management.entity.UserBuilder;
import driven.server.DrivenSession;
import driven.server.external.LDAPLookup;
import driven.server.external.LookupResultEntry;
import driven.server.interceptor.RequiresSession;
import driven.server.interceptor.SessionType;
import driven.server.smtp.SMTPService;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.naming.CommunicationException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.Subject;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogram;

/**
 * REST API for user management operations
 */
@Path("user")
@Consumes("application/json")
@Produces("application/json")
@RequestScoped
public class UserHandler {

    /**
     * Per-request session state; its user and team list drive the permission checks below and are
     * refreshed when the caller changes their own account or teams.
     */
    final DrivenSession session;
    /**
     * Built from the same provider as the manager; used for delete, name checks, the histogram
     * reports and some updates.
     */
    final UserClient client;
    /**
     * Main store access for lookups, creates, team relations, tickets and invitations.
     */
    final EntityManager manager;
    final SMTPService smtpService;
    final DrivenProps props;
    final LDAPLookup ldapLookup;

    /**
     * One prebuilt 401 response that both login endpoints return for missing or rejected
     * credentials.
     */
    final Response UNAUTHORIZED = Response.status(Response.Status.UNAUTHORIZED).build();

    @Inject
    public UserHandler(ESClientProvider clientProvider, DrivenProps props, DrivenSession session, SMTPService smtpService, LDAPLookup ldapLookup) {
        this.props = props;
        this.session = session;
        // The client and the manager are constructed here rather than injected, so each request
        // gets its own pair over the injected provider.
        client = new UserClient(clientProvider);
        manager = new EntityManager(clientProvider);
        this.smtpService = smtpService;
        this.ldapLookup = ldapLookup;
    }


    /**
     * Get all users
     *
     * @return List of all users
     */
    @SuppressWarnings("unchecked")
    @GET
    @Path("/users")
    @RequiresSession(SessionType.ADMIN)
    public Response getAll() {
        // The team-count map is keyed by user id, and each value is a map whose "count" entry
        // holds that user's number of memberships.
        try {

            // count teams
            Map<String, Map<String, Object>> teamCounts = manager.getUserTeamMembershipCounts();

            // The public view is taken before conversion, so the maps built below carry only the
            // fields that view keeps.
            List<User> users = UserUtil.publicView(manager.listUsers());

            List<Map> result = new ArrayList<>();

            for (User user : users) {
                // Each user is converted to a plain map so that an extra key, not present on User,
                // can be added before serialising.
                ObjectMapper objectMapper = new ObjectMapper();
                Map<String, Object> objectAsMap = objectMapper.convertValue(user, Map.class);
                // A user with no entry in the count map gets 0; for example, a user in two teams
                // gets teamCounts.get(id).get("count"), which is 2.
                objectAsMap.put("teamCount", teamCounts.get(user.getId()) != null ? teamCounts.get(user.getId()).get("count") : Integer.valueOf(0));
                result.add(objectAsMap);
            }

            return Response.ok(result).build();

        } catch (IOException exception) {
            DrivenLogger.LOG.error("error listing users", exception);
            return Response.serverError().build();
        }
    }

    /**
     * Get teams for user
     *
     * @param id User ID
     * @return List of teams for user
     */
    @GET
    @Path("/{id}/teams")
    @RequiresSession(SessionType.ADMIN)
    public Response getTeamsForUser(@PathParam("id") String id) {
        try {
            User user = manager.getUser(id);
            // An unknown id comes back as an empty User rather than an exception, and is mapped to
            // 404.
            if (!user.isEmpty()) {
                return Response.ok(manager.getTeams(user)).build();
            } else {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
        } catch (IOException e) {
            DrivenLogger.LOG.error("error getting teams for user id {}", id, e);
            return Response.serverError().build();
        }
    }

    /**
     * Get user for session
     *
     * @return User if session has user, otherwise NO CONTENT
     */
    @GET
    @Path("/session")
    public Response getSessionUser() {
        User user = session.getUser();
        // An empty session user means nobody is logged in, so 204 is returned instead of a body.
        if (user.isEmpty()) {
            return Response.status(Response.Status.NO_CONTENT).build();
        } else {
            return Response.ok(UserUtil.publicView(user)).build();
        }
    }

    /**
     * List all users and their name and email
     * <p>
     * This returns a subset of a user object to allow members to work with the User lookup API
     * without returning any sensitive information, for example the Password hash.
     *
     * @param token User name or email token, optional
     * @param external 'true' to search the external source instead of the local users, optional
     * @return List of all users
     */
    @SuppressWarnings("unchecked")
    @GET
    @Path("lookup")
    @RequiresSession(SessionType.USER)
    public Response lookupUsers(@QueryParam("token") String token, @QueryParam("external") String external) {

        // When listing is disabled in configuration, every lookup is refused with 403, whatever
        // token is given.
        if (!props.getAccountLookupListEnabled()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // Only the exact string "true" selects the external search; any other value, or none,
        // searches local users.
        boolean extLookup = "true".equals(external);
        // The external search needs a token, while the local search does not: a null token lists
        // all local users.
        if (extLookup && StringUtils.isEmpty(token)) {
            return Response.status(Response.Status.BAD_REQUEST).entity("no search token provided").build();
        }

        List<Map<String, Object>> matches = new ArrayList<>();

        try {

            if (extLookup){

                // Records whether at least one external result carries a non-empty organizational
                // unit list.
                boolean ouValues = false;
                List<LookupResultEntry> found = ldapLookup.searchByToken(token);
                for (LookupResultEntry entry: found) {
                    Map<String, Object> match = new HashMap<>();
                    match.put("name", entry.getName());
                    match.put("email", entry.getEmail());
                    match.put("isExternal", true);
                    match.put("ou", entry.getOrganizationalUnits());
                    matches.add(match);

                    // A single entry with units is enough to keep the "ou" key on every match,
                    // including the entries whose value is null or empty.
                    if (entry.getOrganizationalUnits() != null && !entry.getOrganizationalUnits().isEmpty())
                        ouValues = true;
                }


                // if no entry has an organizational unit, then remove it from the results
                if (!ouValues){
                    // For example, with three results that all have no units, none of the returned
                    // maps contains "ou".
                    for (Map<String, Object> match : matches)
                        match.remove("ou");
                }

            }else{

                // A null token lists every user; an empty string still goes through searchUsers.
                List<User> matchedUsers = token != null ? manager.searchUsers(token) : manager.listUsers();
                for (User user : matchedUsers) {
                    Map<String, Object> match = new HashMap<>();
                    match.put("id", user.getId());
                    match.put("name", user.getName());
                    match.put("email", user.getEmail());
                    // Local matches carry an id and the stored external flag, while external
                    // matches have no id and are always flagged external.
                    match.put("isExternal", user.getIsExternal());
                    matches.add(match);
                }

            }

        } catch (Exception exception) {
            DrivenLogger.LOG.error("error listing users", exception);

            // Only the immediate cause is inspected: a directory connection failure wrapped one
            // level deep gives 503, and anything else gives 500.
            if(exception.getCause() instanceof CommunicationException){
                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }

            return Response.serverError().build();
        }

        return Response.ok(matches).build();
    }


    /**
     * Create user
     * <p>
     * If no password is supplied a random one is generated. The new user must change the password.
     *
     * @param params Map containing required field "name", optional "email", "password", "isAdmin"
     *               and "teamId"
     * @return Newly created user
     */
    @POST
    @RequiresSession(SessionType.ADMIN)
    public Response createUser(Map<String, Object> params) {

        // forbid isAdmin:true for non admins
        User sessionUser = session.getUser();
        // This mutates the caller's map. create accepts only "true" as admin, so the string
        // "false" always results in a non-admin account.
        if (sessionUser == null || !sessionUser.getIsAdmin()) {
            params.put("isAdmin", "false");
        }

        // teamId may be null; the singleton list then holds null, which create skips.
        String teamId = (String) params.get("teamId");

        return create(params, Collections.singletonList(teamId));
    }

    /**
     * Shared by single and bulk creation. It returns 201 on success, 400 for a missing or
     * duplicate name, and 500 for store or URI errors, which lets the bulk caller classify each
     * entry by status alone.
     */
    private Response create(Map<String, Object> params, List<String> teamIds ) {
        String username = (String) params.get("name");
        String email = (String) params.get("email");
        // Uses toString, so both Boolean.TRUE and the string "true" grant admin, while "TRUE" or 1
        // do not.
        Boolean isAdmin = params.get("isAdmin") != null && "true".equals(params.get("isAdmin").toString());
        String password = (String) params.get("password");
        // A blank password is replaced by the first 8 characters of a random UUID. That plaintext
        // is later passed to notifyUserCreated so it can be sent to the user.
        if (password == null || password.trim().length() == 0) {
            password = UUID.randomUUID().toString().substring(0, 8);
        }
        // Name checks come after password generation; nothing is stored before this point, so the
        // order has no side effect.
        if (username == null || username.trim().length() == 0) {
            return Response.status(Response.Status.BAD_REQUEST).entity("no username supplied").build();
        } else if (manager.usernameExists(username)) {
            return Response.status(Response.Status.BAD_REQUEST).entity(String.format("a user with name '%s' already exists", username)).build();
        } else {
            // Every new account must change its password, even when the caller supplied one.
            User user = UserBuilder.builder()
                    .withName(username)
                    .withPassword(password)
                    .mustChangePassword(true)
                    .withEmail(email)
                    .isAdmin(isAdmin)
                    .markModified()
                    .markCreated()
                    .build();

            try {
                // The returned user carries the stored id, which the location URI below needs.
                user = manager.create(user);
                DrivenLogger.LOG.info("created user {} ", user.getName());
                // Notification happens before team assignment, so if a team step throws
                // IOException the account still exists and was announced, but the response is 500.
                smtpService.notifyUserCreated(user, password);

                if (teamIds != null) {
                    for (String teamId : teamIds) {
                        // Null ids and unknown teams are skipped without failing the creation; the
                        // response is still 201.
                        if (teamId == null) continue;

                        Team team = manager.getTeam(teamId);
                        if (team.isEmpty()) continue;

                        manager.addUser(user, team);
                        DrivenLogger.LOG.info("added user {} to team {} [{}]", user.getName(), team.getName(), team.getId());
                    }
                }

                // The Location header is the bare id, a relative URI.
                URI uri = new URI(user.getId());
                return Response.created(uri).entity(UserUtil.publicView(user)).build();
            } catch (IOException exception) {
                DrivenLogger.LOG.error("error creating user", exception);
                return Response.serverError().build();
            } catch (URISyntaxException exception) {
                DrivenLogger.LOG.error("error creating user", exception);
                return Response.serverError().build();
            }
        }
    }


    /**
     * Bulk create users
     *
     * @param params Map containing user details entries
     * @return Response with list of erroneous users or empty list if all were created successfully:
     * {"errors": [{"name":"sample.user","email":"sample.user@mail.example","error":{"code":400,"message":"..."}}]}
     */
    @POST
    @Path("/users")
    @RequiresSession(SessionType.ADMIN)
    public Response createUsersBulk(Map<String, Object> params) {
        List<Map<String, Object>> failedEntries = new ArrayList<>();
        // One shared team list is applied to every user in the batch and may be null. Unlike
        // createUser, this path does not reset isAdmin.
        List<String> teams = (List<String>) params.get("teams");

        // The "users" entry must be a list of maps; each map is passed unchanged to create.
        for (Map<String, Object> userEntry : (List<Map<String, Object>>)params.get("users")) {
            Response response = create(userEntry, teams);
            // Any status other than 201 counts as a failure; for example, a duplicate name gives
            // code 400 with the "already exists" text, while a 500 has no entity, so its message
            // is null.
            if (Response.Status.CREATED.getStatusCode() != response.getStatus()) {
                Map<String, Object> failedEntry = new HashMap<>();
                // The failed entry echoes every submitted field of that user alongside the error
                // description.
                failedEntry.putAll(userEntry);
                Map<String, Object> errorDesc = new HashMap<>();
                errorDesc.put("code", response.getStatus());
                errorDesc.put("message", response.getEntity() != null ? response.getEntity().toString() : null);
                failedEntry.put("error", errorDesc);
                failedEntries.add(failedEntry);
            }
        }

        // The overall status is 200 even when every entry failed; callers must inspect "errors".
        Map<String, Object> response = new HashMap<>();
        response.put("errors", failedEntries);
        return Response.ok(response).build();
    }


    /**
     * Login as a user
     * <p>
     * It is expected to receive both password and name parameters.
     * If valid sets the user as the session user for the duration
     * session timeout
     *
     * @param params Map containing required fields "password" and "name", optional "timezoneOffset"
     * @return User json
     */
    @POST
    @Path("/login")
    public Response login(Map<String, String> params, @Context HttpServletRequest request,
                          @Context HttpServletResponse response) {
        String username = params.get("name");
        String password = params.get("password");

        // Both fields are required; an empty string still reaches Shiro and is judged there.
        if ((username == null) || (password == null)) {
            return UNAUTHORIZED;
        }

        //shiro
        Subject currentUser = SecurityUtils.getSubject();

        // if user already exists, make sure to trash it in order to force re-login
        if(currentUser.isAuthenticated()){
            // A later authentication failure also invalidates the whole session, so this clearing
            // matters for the success path, where teams are reloaded below.
            session.setUser(null);
            session.setTeams(null);
        }

        try {
            // Shiro passes the token to the configured realm and signals rejected credentials with
            // AuthenticationException.
            UsernamePasswordToken token = new UsernamePasswordToken(username, password);
            currentUser.login(token);
        } catch (AuthenticationException ae) {
            // Every authentication failure ends the HTTP session. A CommunicationException cause,
            // such as an unreachable directory, gives 503 rather than 401.
            session.invalidate();

            if (ae.getCause() instanceof CommunicationException){
                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }

            return UNAUTHORIZED;
        } catch (Exception e) {
            DrivenLogger.LOG.error("error obtaining user", e);
            return Response.serverError().build();
        }

        // The session user is taken from the principal of type User that the authenticated subject
        // carries.
        User user = currentUser.getPrincipals().oneByType(User.class);

        // A copy with a fresh last-login stamp is built, and that copy is what gets stored and
        // placed in the session.
        user = UserBuilder.builder().fromTemplate(user)
                .markLastLogin()
                .build();

        try {
            // Failing to persist the last-login date is only logged; the login still succeeds.
            manager.update(user);
        } catch (IOException exception) {
            DrivenLogger.LOG.warn("could not update last login date for user", exception);
        }

        // The user is set before the team lookup, so a failed or empty team lookup still leaves
        // the caller logged in, just without session teams.
        session.setUser(user);

        try {
            List<Team> teams = manager.getTeams(user);
            // With no teams, the session team list is not set here; it stays null if it was
            // cleared above.
            if (teams.size() > 0) {
                session.setTeams(teams);
            } else {
                DrivenLogger.LOG.warn("user {} has no teams", user.getName());
            }
        } catch (IOException exception) {
            DrivenLogger.LOG.warn("error getting team for user {}", user.getName());
        }

        // The inactivity timeout comes from configuration, in seconds.
        session.setMaxInactiveInterval(props.getHttpSessionIntervalSeconds());

        if (StringUtils.isNotEmpty(params.get("timezoneOffset"))) {
            // The offset is given in minutes and stored in milliseconds; for example, "-120"
            // becomes -120 * 60 * 1000 = -7,200,000. A non-numeric value makes Long.valueOf throw,
            // and nothing here catches it.
            session.setUserTimeZoneOffsetMillis(Long.valueOf(params.get("timezoneOffset")) * 60 * 1000);
        }

        // update cookie domain if possible
        if (props.hasCookieDomain() && request.getCookies() != null) {
            // Only the cookie with the configured name gets the configured domain, and it is
            // re-sent in the response so the browser stores it under that domain.
            for (Cookie cookie : request.getCookies()) {
                if (cookie.getName().equals(props.getHttpCookieName())) {
                    cookie.setDomain(props.getHttpCookieDomain());
                    response.addCookie(cookie);
                }
            }
        }

        // The Object array form passes three placeholder values to the logger.
        DrivenLogger.LOG.info("login for user {}, session {}, timeout {}",
                new Object[]{user.getName(), session.getId(), props.getHttpSessionIntervalSeconds()});

        return Response.ok(UserUtil.publicView(user)).build();
    }

    /**
     * Login for users managed externally
     * <p>
     * Verifies the password locally; no session user is set.
     *
     * @param params Map containing required fields "password" and "name"
     * @return User json
     */
    @POST
    @Path("/external-login")
    public Response externalLogin(Map<String, String> params, @Context HttpServletRequest request,
                          @Context HttpServletResponse response) {
        // Checks the password against the stored account directly, without a Shiro subject or
        // session user.
        String username = params.get("name");
        String password = params.get("password");

        if ((username == null) || (password == null)) {
            return UNAUTHORIZED;
        }

        User user = manager.userForName(username);
        // An unknown name gives 401 without touching the session, while a wrong password also
        // invalidates it.
        if(user.isEmpty()){
            return UNAUTHORIZED;
        }else if(!UserValidator.validatePassword(user, password)){
            session.invalidate();
            return UNAUTHORIZED;
        }

        user = UserBuilder.builder().fromTemplate(user)
                .markLastLogin()
                .build();

        try {
            // Unlike login, the last-login update here goes through the client rather than the
            // manager, and failure is only logged.
            client.update(user);
        } catch (IOException exception) {
            DrivenLogger.LOG.warn("could not update last login date for user", exception);
        }

        // update cookie domain if possible
        if (props.hasCookieDomain() && request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (cookie.getName().equals(props.getHttpCookieName())) {
                    cookie.setDomain(props.getHttpCookieDomain());
                    response.addCookie(cookie);
                }
            }
        }

        DrivenLogger.LOG.info("external login for user {}", user.getName());

        return Response.ok(UserUtil.publicView(user)).build();
    }

    /**
     * Logout (invalidate) session
     *
     * @return No Content (204)
     */
    @POST
    @Path("/logout")
    public Response logout() {

        // The session user may be null or empty; it is only used for the log line.
        User sessionUser = session.getUser();
        if (sessionUser != null && !sessionUser.isEmpty()) {
            DrivenLogger.LOG.info("user {} logout", sessionUser.getName());
        }

        Subject currentUser = SecurityUtils.getSubject();
        // Only an authenticated subject is logged out; in every case the response is 204.
        if (currentUser.isAuthenticated())
            currentUser.logout();

        return Response.noContent().build();
    }

    /**
     * Reset user password
     * <p>
     * Note a new password is generated and mailed
     *
     * @param id User ID
     * @return Updated user
     */
    @PUT
    @Path("/regenerate-password/{id}")
    @RequiresSession(SessionType.ADMIN)
    public Response regeneratePassword(@PathParam("id") String id) {
        // Any error, including the DrivenException raised for external accounts, results in 500.
        try {
            User stored = manager.getUser(id);
            // Delegates to the private overload, which generates, mails and stores the new
            // password.
            User modified = regeneratePassword(stored);
            return Response.ok(UserUtil.publicView(modified)).build();
        } catch (Exception exception) {
            DrivenLogger.LOG.error("error generating password for user", exception);
            return Response.serverError().build();
        }
    }

    /**
     * Get user by ID
     *
     * @param id User ID
     * @return User if found, otherwise NOT FOUND
     */
    @GET
    @Path("/{id}")
    @RequiresSession(SessionType.USER)
    public Response getUser(@PathParam("id") String id) {
        try {
            // A null id falls through to the 404 at the end.
            if (id != null) {

                // Non-admins may read only themselves. The check runs before the lookup, so a
                // non-admin asking for another id gets 403 even if that id does not exist.
                if (!id.equals(session.getUser().getId()) && !session.getUser().getIsAdmin()) {
                    return Response.status(Response.Status.FORBIDDEN).build();
                }

                User user = manager.getUser(id);
                if (!user.isEmpty()) {

                    // The public view is converted to a map so that the "teams" key can be
                    // attached.
                    user = UserUtil.publicView(user);
                    ObjectMapper objectMapper = new ObjectMapper();
                    Map<String, Object> userAsMap = objectMapper.convertValue(user, Map.class);

                    // add user teams and the date the user was added to each
                    Map<String, Object> teamIds = new HashMap<>();
                    // Maps each team id to the date the relation was created; only relations whose
                    // right side is a team are kept, and a repeated team id keeps the last date
                    // seen.
                    for (Relation relation : manager.getTeamRelationsForUser(user)) {
                        if (Entity.Type.team.equals(relation.getRightType())) {
                            teamIds.put(relation.getRightId(), relation.getCreated());
                        }
                    }

                    List<Map<String, Object>> userTeamsMap = new ArrayList<>(teamIds.size());
                    // All related teams are fetched in one call by id, and each one is given its
                    // join date under "addedToTeam".
                    for (Team team : manager.getTeams(new ArrayList<>(teamIds.keySet()))) {
                        Map<String, Object> teamAsMap = objectMapper.convertValue(team, Map.class);
                        teamAsMap.put("addedToTeam", teamIds.get(team.getId()));
                        userTeamsMap.add(teamAsMap);
                    }

                    userAsMap.put("teams", userTeamsMap);

                    return Response.ok(userAsMap).build();
                }
            }
        } catch (IOException exception) {
            // A store error is logged and reported as 404, not 500.
            DrivenLogger.LOG.error("invalid user id {}", id, exception);
        }
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    /**
     * Delete a user and remove it from its teams
     *
     * @return No Content (204)
     */
    @DELETE
    @Path("/{id}")
    @RequiresSession(SessionType.ADMIN)
    public Response deleteUser(@PathParam("id") String id) {

        // A null id is treated as nothing to delete.
        if (id == null) {
            return Response.noContent().build();
        }

        try {
            User user = manager.getUser(id);

            User sessionUser = session.getUser();
            // Deleting your own account is refused with 500, which the bulk delete counts as a
            // failure.
            if (id.equals(sessionUser.getId())) {
                DrivenLogger.LOG.warn("user {}: attempt to self delete, ignored", user.getName());
                return Response.serverError().build();
            }

            // An unknown id is silently accepted with 204.
            if (!user.isEmpty()) {

                DrivenLogger.LOG.info("deleting user id {}", id);

                // The account record is removed before its memberships. If a later team step
                // fails, the response is 500 even though the account is already gone.
                client.delete(id);

                // Teams are looked up with the in-memory user object, which is still available
                // after the record was deleted.
                List<Team> teams = manager.getTeams(user);
                for (Team team : teams) {
                    // clear the leader before removing the user from the team
                    if (team.isLeader(user)) {
                        // The leader is set to the empty-user sentinel before the membership is
                        // removed.
                        manager.setLeader(team, User.EMPTY);
                    }
                    manager.removeUser(user, team);
                }
            }
        } catch (IOException | DrivenException exception) {
            DrivenLogger.LOG.error("error deleting user id {}", id, exception);
            return Response.serverError().build();
        }
        return Response.noContent().build();
    }

    /**
     * Bulk delete users
     *
     * @param params Map containing user id entries
     * @return Response with list of ids that failed to delete or empty list if all were deleted successfully:
     * {"errors": [useracct1, useracct2]}
     */
    @DELETE
    @Path("/users")
    @RequiresSession(SessionType.ADMIN)
    public Response deleteUsersBulk(Map<String, Object> params) {

        // A missing body or a missing "ids" entry is a no-op that returns 204.
        if (params == null || params.isEmpty() || params.get("ids") == null) {
            return Response.noContent().build();
        }

        List<String> failedEntries = new ArrayList<>();

        List<String> ids = (List<String>) params.get("ids");
        for (String id : ids) {
            // Reuses the single-delete rules per id. Only 500 counts as a failure, so unknown ids
            // (204) are reported as deleted.
            Response response = deleteUser(id);
            if (response.getStatus() == Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()) {
                failedEntries.add(id);
            }
        }

        Map<String, Object> response = new HashMap<>();
        response.put("errors", failedEntries);
        return Response.ok(response).build();
    }

    /**
     * Add users to teams
     *
     * @return No Content (204) or OK
     * <p>
     * Attempts to add the user to all teams and returns Response with list of erroneous teams
     * or Empty list if all users added successfully.
     */
    @POST
    @Path("/teams")
    @RequiresSession(SessionType.ADMIN)
    public Response addTeamUsers(Map<String, Object> params) {



        // Both a team list and a non-blank userId are required; otherwise nothing is done and 204
        // is returned.
        if (params == null || params.isEmpty() || params.get("teamIds") == null || StringUtils.isBlank((String) params.get("userId"))) {
            return Response.noContent().build();
        }

        User user;
        try {
            // Only an IOException is mapped to 400 here.
            user = manager.getUser((String) params.get("userId"));
        } catch (IOException ioe) {
            DrivenLogger.LOG.error("User not found for ID {}", params.get("userId"));
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        // When the target is the caller, each added team is also pushed into the session, so
        // in-session team checks see it without a new login.
        boolean currentUser = user.getId().equals(session.getUser().getId());

        List<String> failedEntries = new ArrayList<>();

        List<String> teamIds = (List<String>) params.get("teamIds");
        for (String teamId : teamIds) {
            try {
                Team requestedTeam = manager.getTeam(teamId);
                // An unknown team is recorded as an error and the loop moves on to the next id.
                if (requestedTeam.isEmpty()) {
                    DrivenLogger.LOG.error("Team not found: " + teamId);
                    failedEntries.add(teamId);
                    continue;
                }

                manager.addUser(user, requestedTeam);
                if (currentUser) {
                    session.addTeam(requestedTeam);
                }

            } catch (Exception exception) {
                // Any exception for one team is logged and recorded, and the remaining teams are
                // still processed.
                DrivenLogger.LOG.error("error adding user with id {} to team with id {}", user.getId(), teamId, exception);
                failedEntries.add(teamId);
            }
        }

        Map<String, Object> response = new HashMap<>();
        response.put("errors", failedEntries);
        // The status is 200 whether or not errors occurred.
        return Response.ok(response).build();
    }

    /**
     * Remove user from teams
     *
     * @return No Content (204) or OK
     * <p>
     * Attempts to remove user from all teams and returns Response with list of erroneous entries
     * or Empty list if all users removed successfully
     */
    @DELETE
    @Path("/teams")
    @RequiresSession(SessionType.USER)
    public Response removeUserFromTeams(Map<String, Object> params) throws IOException {

        // The team ids to leave come from "ids"; without them, 204 is returned.
        if (params == null || params.isEmpty() || params.get("ids") == null) {
            return Response.noContent().build();
        }

        User user = null;

        // userId is optional; when it is absent, the session user is the target.
        if (StringUtils.isNotBlank((String) params.get("userId"))) {

            // Admins may target any account, and an unknown id gives 400.
            if (session.getUser().getIsAdmin()) {
                // check if user id is valid if user is system admin
                user = manager.getUser((String) params.get("userId"));
                if (user.isEmpty()) {
                    DrivenLogger.LOG.error("Invalid user id was provided: {}", params.get("userId"));
                    return Response.status(Response.Status.BAD_REQUEST).build();
                }
            } else if (!session.getUser().getId().equals(params.get("userId"))) {
                // non-system admin user tries to change membership for different user
                DrivenLogger.LOG.error("Attempt by user {} to change other user's ({}) team membership", session.getUser().getId(), params.get("userId"));
                // A non-admin may only name their own id; any other id gives 403.
                return Response.status(Response.Status.FORBIDDEN).build();
            }
        }

        // This is also reached when a non-admin passes their own id, so the session copy of the
        // user is used.
        if (user == null) {
            // use the current session user
            user = session.getUser();
        }

        List<String> failedEntries = new ArrayList<>();

        List<String> teamIds = (List<String>) params.get("ids");
        for (String teamId : teamIds) {
            try {
                Team team = manager.getTeam(teamId);

                // Team membership is checked against the caller's session teams, not the target's,
                // and admins skip that check.
                if (!team.isEmpty() && (session.hasTeam(team) || session.getUser().getIsAdmin())) {
                    // The removal itself is delegated; a false result is recorded as a failure for
                    // that team.
                    boolean removed = TeamHandler.removeUserFromTeam(team, user, manager, session);
                    if (!removed) {
                        failedEntries.add(teamId);
                    }
                } else {
                    // The log message tells an unknown team apart from one the caller does not
                    // belong to.
                    DrivenLogger.LOG.error((team.isEmpty() ? "unknown team id {}" : "User is not a member of team with id {}"), teamId);
                    failedEntries.add(teamId);
                }
            } catch (IOException ioe) {
                // A store error for one team is recorded, and the loop continues with the rest.
                DrivenLogger.LOG.error("error removing User (id: {}) from team with id {}", user.getId(), teamId, ioe);
                failedEntries.add(teamId);
            }
        }

        Map<String, Object> response = new HashMap<>();
        response.put("errors", failedEntries);
        return Response.ok(response).build();
    }

    /**
     * Change user password
     *
     * @param params Map containing field currentPassword and newPassword
     * @return updated User
     */
    @PUT
    @Path("/password")
    @RequiresSession(SessionType.USER)
    public Response updatePassword(Map<String, String> params) {
        String newPassword = params.get("newPassword");
        String currentPassword = params.get("currentPassword");

        try {
            // The account is reloaded from the store, so the current-password check uses stored
            // data rather than the session copy.
            User stored = manager.getUser(session.getUser().getId());

            // updating the password for users managed externally is not allowed
            if(Boolean.TRUE.equals(stored.getIsExternal())){
                // Thrown so that the catch below turns it into 500.
                throw new DrivenException("Remote accounts are handled externally");
            }

            // Validation failures return 200 with "error_msg" and "error_property", naming the
            // field the client should flag.
            if (!UserValidator.validatePassword(stored, currentPassword)) {

                // user failed password challenge
                DrivenLogger.LOG.warn("user '{}' failed password challenge during update password", stored.getName());

                Map<String, String> errMsg = new HashMap<>();
                errMsg.put("error_msg", "Invalid current password");
                errMsg.put("error_property", "currentPassword");

                return Response.ok(errMsg).build();
            } else if (!UserValidator.isValidPasswordFormat(newPassword)) {
                DrivenLogger.LOG.warn("invalid password format for user '{}'", stored.getName());
                Map<String, String> errMsg = new HashMap<>();
                errMsg.put("error_msg", "Invalid new password format");
                errMsg.put("error_property", "newPassword");

                return Response.ok(errMsg).build();
            }

            // Completing a change clears the must-change flag that creation and regeneration set.
            User modified = UserBuilder.builder().fromTemplate(stored)
                    .withPassword(newPassword)
                    .mustChangePassword(Boolean.FALSE)
                    .markModified().build();

            // The built object, not the update's return value, is what goes into the session.
            client.update(modified);
            session.setUser(modified);

            return Response.ok(UserUtil.publicView(modified)).build();
        } catch (IOException | DrivenException exception) {
            DrivenLogger.LOG.error("error changing user's password", exception);
            return Response.serverError().build();
        }
    }

    /**
     * Deactivate users
     *
     * @param params Map containing "deactivate" ('true' or 'false') and the user "ids"
     * @return Response with list of user IDs that failed to be updated or empty list if all were updated successfully:
     * {"errors": [useracct1, useracct2]}
     */
    @PUT
    @Path("/deactivate")
    @RequiresSession(SessionType.ADMIN)
    public Response deactivateUsers(Map<String, Object> params) {
        // "deactivate" must be present and its toString must be exactly "true" or "false", so a
        // Boolean or a string both work; anything else gives 400.
        if (params.get("deactivate") == null || !("true".equals(params.get("deactivate").toString()) || "false".equals(params.get("deactivate").toString()))) {
            DrivenLogger.LOG.error("Deactivate Users: no action specified");
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        // An empty or missing id list gives 204 with no work done.
        if (params.get("ids") == null || ((List<String>) params.get("ids")).isEmpty()) {
            return Response.noContent().build();
        }

        List<String> failedEntries = new ArrayList<>();

        List<String> userIds = (List<String>) params.get("ids");
        Boolean deactivate = Boolean.valueOf(params.get("deactivate").toString());

        Map<String, Object> updateParams = new HashMap<>();
        // One map is reused for each id; it is cleared first so values from the previous id never
        // carry over.
        for (String id : userIds) {
            updateParams.clear();
            updateParams.put("id", id);
            updateParams.put("deactivated", deactivate);

            // Each id goes through the full update path, including its notification. Any status
            // other than 200, such as 404 for an unknown id or 500, is recorded as a failure.
            if (Response.Status.OK.getStatusCode() != updateUser(updateParams).getStatus()) {
                failedEntries.add(id);
            }
        }

        Map<String, Object> response = new HashMap<>();
        response.put("errors", failedEntries);
        return Response.ok(response).build();
    }

    /**
     * Update User
     *
     * @param params Map containing user parameters
     * @return updated User
     */
    @PUT
    @Path("/{id}")
    @RequiresSession(SessionType.USER)
    public Response updateUser(@PathParam("id") String idFromPath, Map<String, Object> params) {

        // Path form of the update; the body may omit the id.
        if (params == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new String[]{"no parameters supplied"}).build();
        }

        // A missing body id is filled from the path, and a present one is compared as a string, so
        // a numeric 7 matches the path "7".
        if (params.get("id") == null) {
            params.put("id", idFromPath);
        } else if (!String.valueOf(params.get("id")).equals(idFromPath)) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new String[]{"id mismatch"}).build();
        }

        return updateUser(params);
    }

    /**
     * Shared by the path form, deactivateUsers and a bare PUT that carries the id in the body. It
     * may remove keys from the caller's map.
     */
    @PUT
    @RequiresSession(SessionType.USER)
    public Response updateUser(Map<String, Object> params) {

        if (params == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new String[]{"no parameters supplied"}).build();
        }
        Object idObj = params.get("id");
        if (idObj == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new String[]{"no user id supplied"}).build();
        }
        // The id is normalised to a string so that a numeric JSON id works.
        String id = String.valueOf(idObj);

        // check if provided user is the same as the session user or the user is system admin
        if (!session.getUser().getIsAdmin()) {
            // Non-admins may update only their own account.
            if (!id.equals(session.getUser().getId())) {
                return Response.status(Response.Status.FORBIDDEN).entity(new String[]{"insufficient permission"}).build();
            }

            // non-system admin cannot set isAdmin, the password or the account state
            params.remove("isAdmin");
            // Removing these keys before the reflective copy below keeps non-admins from changing
            // them.
            params.remove("password");
            params.remove("mustChangePassword");
            params.remove("deactivated");
            params.remove("isExternal");
        }

        try {
            User stored = manager.getUser(id);

            // Compared against the empty-user sentinel to detect an unknown id.
            if(((Object) stored).equals(User.EMPTY)){
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            User updated;

            // for external users only the admin flag and deactivation can be changed, by an admin
            if(Boolean.TRUE.equals(stored.getIsExternal())){
                // For an external account, only an admin may act, and only the admin and
                // deactivated flags are applied; any other keys in params are ignored.
                if(session.getUser().getIsAdmin() &&
                        (params.get("isAdmin") != null || params.get("deactivated") != null)){
                    UserBuilder userBuilder = UserBuilder.builder().fromTemplate(stored);
                    // Any value whose toString is not exactly "true" sets the flag to false.
                    if(params.get("isAdmin") != null)
                        userBuilder.isAdmin("true".equals(params.get("isAdmin").toString()) ? true : false);
                    if(params.get("deactivated") != null)
                        userBuilder.withDeactivated("true".equals(params.get("deactivated").toString()) ? true : false);

                    // External accounts are saved through the manager, local ones through the
                    // client below.
                    updated = manager.update(userBuilder.build());
                }else{
                     return Response.status(Response.Status.FORBIDDEN)
                            .entity(new String[]{"attempt to update externally managed account."}).build();
                 }
            } else{
                // String.valueOf turns a missing name into the text "null".
                String username = String.valueOf(params.get("name"));
                if (username != null && !username.equals(stored.getName())) {
                    // A name clash is reported with status 200 and an "errors" key rather than
                    // with a 4xx status.
                    if (client.nameExists(username)) {
                        Map<String, Object> errors = new HashMap<>();
                        errors.put("errors", String.format("a user with name '%s' already exists", username));
                        return Response.ok(errors).build();
                    }
                }

                // The stored object itself is used as the template on the next line, so whatever
                // this call applies to it from params becomes the saved update.
                UserBuilder.reflectUpdateNotNull(stored, params);

                updated = (User) client.update(UserBuilder.builder().fromTemplate(stored).markModified().build());
            }

            // Both branches reach this notification, including updates that only change the
            // deactivated flag.
            smtpService.notifyUserUpdated(updated);

            // When the caller updated their own account, the session copy is replaced so later
            // checks see the new values.
            if (updated.getId() != null && updated.getId().equals(session.getUser().getId())) {
                session.setUser(updated);
            }

            return Response.ok(UserUtil.publicView(updated)).build();
        } catch (IOException exception) {
            // Store errors are logged with the id only and reported as 500.
            DrivenLogger.LOG.error("error updating user with id {}", id);
            return Response.serverError().build();
        }
    }

    /**
     * Create a 'forgot password' ticket for user
     *
     * @param params Map containing required field "username".
     * @return No Content
     */
    @POST
    @Path("/forgot-password")
    public Response createForgotPasswordTicket(Map<String, String> params) {
        String username = params.get("username");

        // A null or unknown name yields an empty user, which leads to the ignore branch below.
        User user = manager.userForName(username);

        // Users without an email are ignored as well. The reply is always 204, so it does not
        // reveal whether the name exists.
        if (!user.isEmpty() && user.getEmail() != null) {
            Ticket ticket = Ticket.create(user);
            try {
                // The ticket is stored before the mail is sent; a store error is only logged, and
                // the reply is still 204.
                manager.create(ticket);
                DrivenLogger.LOG.info("created 'forgot password' ticket [{}] for {}", ticket.getId(), user.getName());
                smtpService.notifyForgotPasswordTicket(user, ticket);
            } catch (IOException exception) {
                DrivenLogger.LOG.warn("error creating 'forgot password' ticket for user {}", user.getName());
            }
        } else {
            DrivenLogger.LOG.warn("no user named '{}' for 'forgot password' ticket, ignoring", params);
        }

        return Response.noContent().build();
    }

    /**
     * Redeem a 'forgot password' ticket for user
     * <p>
     * If valid, regenerate password and email, close ticket and redirect to application
     *
     * @param ticketId Ticket ID
     * @return 307 TEMPORARY REDIRECT, 204 NO CONTENT or 500 INTERNAL SERVER ERROR
     */
    @GET
    @Path("/forgot-password/{ticketId}")
    public Response redeemForgotPasswordTicket(@PathParam("ticketId") String ticketId) {
        try {
            Ticket ticket = manager.getTicket(ticketId);
            // Only an existing, still-open ticket is honoured; otherwise the method returns 204
            // further down.
            if (!ticket.isEmpty() && ticket.getOpen()) {
                User user = manager.getUser(ticket.getEntityId());
                if (!user.isEmpty()) {
                    // The password is regenerated and mailed before the ticket is closed. If
                    // closing fails, the new password stays in effect, the ticket stays open, and
                    // the reply is 500.
                    regeneratePassword(user);
                    manager.close(ticket);
                    // Redirects the browser to the application's reset-password route under the
                    // configured base URL.
                    return Response.temporaryRedirect(new URI(props.getHttpUrl() + "/index.html#/resetPassword")).build();
                }
            }
        } catch (Exception exception) {
            DrivenLogger.LOG.warn("error redeeming 'forgot password' ticket [{}]", ticketId, exception);
            DrivenLogger.LOG.warn("exception", exception);

            return Response.serverError().build();
        }

        // An unknown or closed ticket, or a ticket whose user no longer exists, gives 204 without
        // changes.
        return Response.noContent().build();
    }

    /**
     * Retrieve the outstanding invitations to join teams
     *
     * @return List of invitations and team details or empty list
     */
    @GET
    @Path("/invitations")
    @RequiresSession(SessionType.USER)
    public Response getInvitations() {
        try {
            // Invitations are read for the session user; those whose team no longer exists are
            // left out of the result.
            List<Invitation> invites = manager.getInvitations(session.getUser());

            List<Map> items = new ArrayList<Map>();
            for (Invitation invitation: invites){
                Team team = manager.getTeam(invitation.getTeamId());
                if (!team.isEmpty()) {
                    Map<String, Object> item = new HashMap<>();
                    item.put("invitation", invitation);
                    item.put("team", team);
                    items.add(item);
                }
            }

            return Response.ok(items).build();
        } catch (Exception exception) {
            DrivenLogger.LOG.warn("exception", exception);
            return Response.serverError().build();
        }
    }

    /**
     * Used both by the admin reset endpoint and by ticket redemption. It returns the stored user
     * and throws DrivenException for external accounts.
     */
    private User regeneratePassword(User user) throws IOException, DrivenException {

        // regenerating the password for users managed externally is not allowed
        if(Boolean.TRUE.equals(user.getIsExternal())){
            throw new DrivenException("Remote accounts are handled externally");
        }

        // The new password is the first 8 characters of a random UUID.
        String newPassword = UUID.randomUUID().toString().substring(0, 8);

        User modified = UserBuilder.builder().fromTemplate(user)
                .withPassword(newPassword)
                .mustChangePassword(Boolean.TRUE)
                .markModified().build();

        // The mail is attempted before the store update; a false result is only logged, and the
        // password is still saved below.
        if (!smtpService.notifyChangePassword(modified, newPassword)) {
            // the password is still changed even though the mail could not be sent
            DrivenLogger.LOG.error("password was changed for user '{}' BUT email message was not sent!!'", modified.getName());
        }

        // The update result is cast to User, and callers return it as the modified account.
        return (User) client.update(modified);
    }

    /**
     * Creation date report
     *
     * @return date histogram as map
     */
    @GET
    @Path("/creation")
    @RequiresSession(SessionType.ADMIN)
    public Response creationHistogram() {
        // Store errors here are not caught, unlike in most other endpoints.
        DateHistogram histogram = client.creationReport();
        return Response.ok(ESUtil.dateHistogramToMap(histogram)).build();
    }

    /**
     * Last login report
     *
     * @return date histogram as map
     */
    @GET
    @Path("/last-login")
    @RequiresSession(SessionType.ADMIN)
    public Response lastLoginHistogram() {
        // Converted with the same helper as the creation report, so both responses have the same
        // shape.
        DateHistogram histogram = client.lastLoginReport();
        return Response.ok(ESUtil.dateHistogramToMap(histogram)).build();
    }
}
