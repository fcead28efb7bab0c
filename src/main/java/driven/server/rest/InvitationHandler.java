/*
 * Serves the invitation REST endpoints: admins or team members invite people to a team, invitees
 * list their invitations and accept or decline them, and invitations can be resent or deleted.
 * Invitee text is resolved to a user through local, external and LDAP accounts, and optionally a
 * new account provisioned for an email address, before an Invitation is stored and an email is
 * attempted. All persistence goes through a per-request EntityManager. The injected session
 * supplies the calling user and its team list, and accepting an invitation adds to that list in
 * place. Bulk accept and delete reuse the single-item paths and collect the IDs whose status
 * differs from that path's success code.
 */
package driven.server.rest;

import com.google.inject.servlet.RequestScoped;

import driven.common.DrivenCheckedException;
import driven.common.DrivenProps;
import driven.common.datamodel.entity.UserValidator;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.entity.EntityManager;
import driven.common.util.logging.DrivenLogger;
import driven.management.entity.Invitation;
import driven.management.entity.Team;
import driven.management.entity.User;
import driven.management.entity.UserBuilder;
import driven.management.util.ProvisionType;
import driven.server.DrivenSession;
import driven.server.external.LDAPLookup;
import driven.server.external.LookupResultEntry;
import driven.server.interceptor.RequiresSession;
import driven.server.interceptor.SessionType;
import driven.server.smtp.SMTPService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

@Path("invitation")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@RequestScoped
public class InvitationHandler {

    final EntityManager manager;
    final SMTPService smtpService;
    final DrivenSession session;
    final DrivenProps props;
    final LDAPLookup ldapLookup;

    @Inject
    public InvitationHandler(ESClientProvider client, DrivenProps props, DrivenSession session, @Context SMTPService smtpService, LDAPLookup ldapLookup) {
        this.session = session;
        // A new EntityManager is built for each handler instance; the class is request scoped, so
        // nothing here keeps state across requests.
        this.manager = new EntityManager(client);
        this.smtpService = smtpService;
        this.ldapLookup = ldapLookup;
        this.props = props;
    }

    /**
     * Invites each entry of the invitees list to one team and answers 200 with per-invitee
     * outcomes. New invitations go under invitations; every other outcome goes under errors,
     * including unknown users, existing members and pending invitations.
     */
    @POST
    @RequiresSession(SessionType.USER)
    @SuppressWarnings("unchecked")
    public Response inviteToTeam(Map<String, Object> params) {
        String teamId = (String)params.get("teamId");
        if (StringUtils.isBlank(teamId)) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        Team team;
        try {
            // A lookup exception ends the whole request with 500 before any invitee is handled.
            team = manager.getTeam(teamId);
        } catch (Exception e) {
            DrivenLogger.LOG.error("error resolving team for invitation", e);
            return Response.serverError().build();
        }

        // Admins may invite to any team; other users only to teams already in their session.
        if (!session.getUser().getIsAdmin() && !session.hasTeam(team)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        Map<String, Object> response = new HashMap<>();
        response.put("team", team);
        List<Map<String, Object>> invitations = new ArrayList<>();
        List<Map<String, Object>> errors = new ArrayList<>();
        response.put("invitations", invitations);
        response.put("errors", errors);

        for (Map<String, String> invitee : (List<Map<String, String>>) params.get("invitees")) {
            try {
                Map<String, Object> userResponse =  inviteUserToTeam(team, invitee);
                // Only a newly created invitation (status 201 or 202) carries a result entry.
                if (userResponse.get("result") != null) {
                    invitations.add((Map<String, Object>)userResponse.get("result"));
                } else {
                    // With the lookup list disabled, status, code and message are dropped, so the
                    // error echoes only the invitee's own fields. Otherwise they are kept and the
                    // invitee fields are merged over them, e.g. {status:404, code:NOT_FOUND,
                    // message:..., name:'bob'}.
                    if (!props.getAccountLookupListEnabled()) {
                        userResponse.clear();
                    }
                    userResponse.putAll(invitee);
                    errors.add(userResponse);
                }
            } catch (Exception e) {
                // A failure for one invitee does not stop the loop; that invitee is reported in
                // errors with no status fields.
                DrivenLogger.LOG.error("Error inviting user to team", e);
                Map<String, Object> noCast = new HashMap<>();
                noCast.putAll(invitee);
                errors.add(noCast);
            }
        }
        return Response.ok(response).build();
    }

    /**
     * Resolves one invitee and returns a map with status, code and message, checked in this order:
     * 404 for an unknown user, 204 when already a member, 304 when an invitation to this team is
     * pending. Otherwise it stores a new invitation and returns 201 or 202, depending on whether
     * the email went out.
     */
    private Map<String, Object> inviteUserToTeam(Team team, Map<String, String> invitee) throws IOException, DrivenCheckedException {
        String userId = invitee.get("id");
        String toMatch = StringUtils.isNotBlank(invitee.get("text")) ? invitee.get("text") : invitee.get("name");
        Map<String, Object> response = new HashMap<>();
        // A non-empty id takes precedence and text or name is then not used for lookup; toMatch
        // still feeds the not-found message. Text is preferred over name when it is not blank.
        User user = StringUtils.isNotEmpty(userId) ? manager.getUser(userId) : resolveOrProvisionAccount(toMatch);

        if (user.isEmpty()) {
            String adminMessage = String.format("'%s' does not exist in system.", toMatch);
            if (props.getCreateAccountOnEmailInvite()) {
                adminMessage = adminMessage + " If an email address is entered, an account can be automatically created for this user.";
            }

            DrivenLogger.LOG.error(adminMessage);
            response.put("status", Response.Status.NOT_FOUND.getStatusCode());
            response.put("code", Response.Status.NOT_FOUND);
            // Non-admins get a generic message, and the detailed one goes only to the log and to
            // admins.
            response.put("message", session.getUser().getIsAdmin() ? adminMessage : "Invitation failed");
            return response;
        }
        if (manager.isMember(user, team)) {
            String alreadyMemberMessage = String.format("%s is already a member of %s, no invitation necessary", user.getName(), team.getName());
            DrivenLogger.LOG.info(alreadyMemberMessage);
            response.put("status", Response.Status.NO_CONTENT.getStatusCode());
            response.put("code", Response.Status.NO_CONTENT);
            response.put("message", alreadyMemberMessage);
            return response;
        }

        // A pending invitation for the same team is not duplicated; the message points to
        // resending the existing one.
        for (Invitation invitation : manager.getInvitations(user)) {
            if (team.getId().equals(invitation.getTeamId())) {
                String alreadyInvitedMessage = String.format("%s already has outstanding invitation to %s, resend existing one", user.getName(), team.getName());
                DrivenLogger.LOG.info(alreadyInvitedMessage);
                response.put("status", Response.Status.NOT_MODIFIED.getStatusCode());
                response.put("code", Response.Status.NOT_MODIFIED);
                response.put("message", alreadyInvitedMessage);
                return response;
            }
        }

        Invitation invitation = Invitation.create(user, session.getUser(), team);
        // The invitation is stored before any email is attempted, so it persists even when mail is
        // not sent (the 202 case).
        manager.create(invitation);

        // A false return from the notifier yields 202, and the invitation then has to be resent
        // once SMTP is enabled.
        if (smtpService.notifyExtantUserTeamInvitation(user, session.getUser(), team)) {
            response.put("status", Response.Status.CREATED.getStatusCode());
            response.put("code", Response.Status.CREATED);
            response.put("message","Invitation sent");
        } else {
            response.put("status", Response.Status.ACCEPTED.getStatusCode());
            response.put("code", Response.Status.ACCEPTED);
            response.put("message","Invitation created, but email not sent because SMTP services are not enabled. Contact your admin to enable SMTP services, and then you will need to resend this invitation.");
        }

        Map<String, Object> map = new HashMap<>();
        map.put("name", user.getName());
        map.put("invitation", invitation);
        response.put("result", map);
        return response;
    }

    /**
     * Tries each source in turn and keeps the first non-empty user: local name, local email,
     * external name, external email, LDAP search, then email provisioning. The email steps run
     * only when toMatch has email format, and empty or null input returns User.EMPTY.
     */
    private User resolveOrProvisionAccount(String toMatch) throws DrivenCheckedException, IOException {
        User user = User.EMPTY;

        if (StringUtils.isNotEmpty(toMatch)) {
            boolean validEmail = UserValidator.isValidEmailFormat(toMatch);
            user = manager.userForName(toMatch);
            if (user.isEmpty() && validEmail) {
                user = manager.userForEmail(toMatch);
            }
            if (user.isEmpty()) {
                user = manager.extUserForName(toMatch);
            }
            if (user.isEmpty() && validEmail) {
                user = manager.extUserForEmail(toMatch);
            }

            if (user.isEmpty() && ldapLookup.isLdapInUse()) {
                List<LookupResultEntry> userAttrs = ldapLookup.searchByToken(toMatch);
                String name = null;
                String email = null;
                // An exact name match wins and ends the scan. An email match is remembered but the
                // scan goes on, so a later exact name match replaces it, and among several email
                // matches the last one is kept.
                for (LookupResultEntry attrs : userAttrs) {
                    if (toMatch.equalsIgnoreCase(attrs.getName())) {
                        // if toMatch equals the name we found in external location then we know its a name , use it exactly
                        name = attrs.getName();
                        email = attrs.getEmail();
                        break;
                    } else {
                        //assume it was an email, in which case we need to grab the email and the name.
                        if (validEmail && attrs.getEmail() != null && toMatch.equalsIgnoreCase(attrs.getEmail())) {
                            name = attrs.getName();
                            email = attrs.getEmail();
                        }
                    }
                }

                // A matched LDAP entry becomes a stored external user proxy that is not required
                // to change its password.
                if (name != null) {
                    DrivenLogger.LOG.info("invitation to external user account {}, creating user proxy", name);
                    user = UserBuilder.builder().withName(name).withEmail(email).markCreated().markModified().mustChangePassword(false).buildExternal();
                    manager.create(user);
                }
            }

            // A new account is created only for a well-formed address, only when every lookup has
            // failed and only if provisioning on email invite is enabled.
            if (user.isEmpty() && validEmail && props.getCreateAccountOnEmailInvite()) {
                DrivenLogger.LOG.info("invitation to non-user email {}, provisioning user first", toMatch);
                user = Provision.provision(manager, smtpService, toMatch, ProvisionType.io);
            }
        }
        return user;
    }


    /**
     * Reports the flags that steer invitation handling: provisionOnEmail gates account creation in
     * resolveOrProvisionAccount, and accountLookupListEnabled decides whether inviteToTeam returns
     * error details.
     */
    @GET
    @Path("/env")
    public Response getEnvProps() {
        Map<String, Object> envProps = new HashMap<>();
        envProps.put("provisionOnEmail", props.getCreateAccountOnEmailInvite());
        envProps.put("extAccountsEnabled",  ldapLookup.isLdapInUse());
        envProps.put("accountLookupListEnabled", props.getAccountLookupListEnabled());
        envProps.put("smtpEnabled", props.getSMTPEnabled());
        return Response.ok(envProps).build();
    }

    /**
     * Admin-only fetch of a single invitation by id; any lookup exception becomes 500.
     */
    @GET
    @Path("/{id}")
    @RequiresSession(SessionType.ADMIN)
    public Response get(@PathParam("id") String id) {
        try {
            return Response.ok(manager.getInvitation(id)).build();
        } catch (Exception e) {
            DrivenLogger.LOG.error("error creating invitation", e);
            return Response.serverError().build();
        }
    }


    /**
     * Lists the invitations addressed to the calling user.
     */
    @GET
    @RequiresSession(SessionType.USER)
    public Response get() {
        try {
            return Response.ok(manager.getInvitations(session.getUser())).build();
        } catch (Exception e) {
            DrivenLogger.LOG.error("error creating invitation", e);
            return Response.serverError().build();
        }
    }

    @PUT
    @Path("/{id}")
    @RequiresSession(SessionType.USER)
    public Response acceptInvitation(@PathParam("id") String invId, Map<String, String> params) {
        // Only a present accept value that Boolean.valueOf reads as true (case-insensitive "true")
        // accepts. A missing or different value declines, e.g. {} and {accept:"yes"} both decline.
        boolean accept = params.containsKey("accept") && Boolean.valueOf(params.get("accept"));
        return acceptInvitationInternal(invId, accept);
    }

    /**
     * Bulk variant: each id goes through acceptInvitationInternal with the same accept flag, and
     * ids answered with anything but 200 are listed in errors. A body without ids yields 204 and
     * changes nothing.
     */
    @PUT
    @RequiresSession(SessionType.USER)
    @SuppressWarnings("unchecked")
    public Response acceptInvitation(Map<String, Object> params) {
        if(params != null && !params.isEmpty() && params.get("ids") != null) {
            List<String> invIds = (List<String>)params.get("ids");
            boolean accept = params.containsKey("accept") && "true".equalsIgnoreCase(params.get("accept").toString());
            List<String> failedEntries = new ArrayList<String>();
            for(String invId : invIds) {
                Response acceptResponse = acceptInvitationInternal(invId, accept);
                if (Response.Status.OK.getStatusCode() != acceptResponse.getStatus()) {
                    failedEntries.add(invId);
                }
            }
            Map<String, Object> response = new HashMap<String, Object>();
            response.put("errors", failedEntries);

            return Response.ok(response).build();
        }
        return Response.noContent().build();
    }

    /**
     * Fetches the invitation, checks it against the session user, resolves its team, then records
     * the decision. A missing invitation or one the check rejects gives 404, a missing team gives
     * 500, and any exception gives 500.
     */
    private Response acceptInvitationInternal(String id, boolean accept) {
        try {
            User sessionUser = session.getUser();
            Invitation invitation = manager.getInvitation(id);
            if (invitation.isEmpty() || !invitation.check(sessionUser)) {
                DrivenLogger.LOG.error("invitation {} does not exist", id);
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            Team team = manager.getTeam(invitation.getTeamId());
            if (team.isEmpty()) {
                DrivenLogger.LOG.error("team id {} does not exist", invitation.getTeamId());
                return Response.serverError().build();
            }

            if (accept) {
                // Acceptance marks the invitation, adds the membership, then adds the team to the
                // session so later team checks in this session see it.
                invitation = manager.accept(invitation);
                manager.addUser(sessionUser, team);
                session.addTeam(team);
                DrivenLogger.LOG.info("user {} accepted invitation to team {}", sessionUser.getName(), invitation.getTeamId());
            } else {
                invitation = manager.decline(invitation);
                DrivenLogger.LOG.info("user {} declined invitation to team {}", sessionUser.getName(), invitation.getTeamId());
            }
            Map<String, Object> map = new HashMap<>();
            map.put("name", sessionUser.getName());
            map.put("team", team);
            map.put("keys", manager.getKeys(team));
            map.put("invitation", invitation);
            return Response.ok(map).build();
        } catch (Exception exception) {
            DrivenLogger.LOG.warn("error accepting invitation [{}]", id, exception);
            DrivenLogger.LOG.warn("exception", exception);
            return Response.serverError().build();
        }
    }


    /**
     * Sends the invitation email again without creating a new invitation. The notifier's result is
     * not checked, so 200 is returned even when no mail goes out.
     */
    @PUT
    @Path("/{id}/resend")
    @RequiresSession(SessionType.USER)
    public Response resendInvitation(@PathParam("id") String id) {
        try {
            Invitation invite = manager.getInvitation(id);
            if (invite.isEmpty()) {
                DrivenLogger.LOG.warn("invitation {} not found", id);
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            User user = manager.getUser(invite.getUserId());
            if (user.isEmpty()) {
                DrivenLogger.LOG.warn("invited user id {} does not exist", invite.getUserId());
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            Team team = manager.getTeam(invite.getTeamId());
            if(team.isEmpty()) {
                DrivenLogger.LOG.warn("team id {} for invite {} does not exist", invite.getTeamId(), id);
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            // The permission check runs only after the invitation, user and team are found, so any
            // of them missing gives 404 first.
            if (!session.getUser().getIsAdmin() && !session.hasTeam(team)) {
                return Response.status(Response.Status.UNAUTHORIZED).build();
            }
            smtpService.notifyExtantUserTeamInvitation(user, session.getUser(), team);
            DrivenLogger.LOG.info("resent invitation for user {} to join team {} ", user.getName(), team.getName());
        } catch (Exception exception) {
            DrivenLogger.LOG.error("error resending invitation {}", id);
            return Response.serverError().build();
        }

        return Response.ok().build();
    }

    @DELETE
    @Path("/{id}")
    @RequiresSession(SessionType.USER)
    public Response delete(@PathParam("id") String id) {
        try {
            Invitation invite = manager.getInvitation(id);
            if (invite.isEmpty()) {
                return Response.noContent().build();
            }
            // Only admins and the invitation's creator may delete. Other callers and a missing
            // invitation both get 204 with nothing removed.
            boolean isAllowed = session.getUser().getIsAdmin() || (invite.getCreatorId() != null && session.getUser().getId().equals(invite.getCreatorId()));
            if (isAllowed) {
                manager.deleteInvitation(id);
                DrivenLogger.LOG.info("deleted invitation {}", id);
            }
        } catch (Exception exception) {
            DrivenLogger.LOG.warn("exception", exception);
            return Response.serverError().build();
        }

        return Response.noContent().build();
    }

    /**
     * Bulk delete through delete(id). That method returns 204 for missing and unpermitted ids
     * alike, so only ids that hit an exception (500) appear in errors; a body without ids yields
     * 204.
     */
    @DELETE
    @RequiresSession(SessionType.USER)
    @SuppressWarnings("unchecked")
    public Response deleteInvitations(Map<String, Object> params) {
        if(params != null && !params.isEmpty() && params.get("ids") != null) {
            List<String> invIds = (List<String>)params.get("ids");
            List<String> failedEntries = new ArrayList<String>();
            for(String invId : invIds) {
                Response delete = delete(invId);
                if (Response.Status.NO_CONTENT.getStatusCode() != delete.getStatus()) {
                    failedEntries.add(invId);
                }
            }
            Map<String, Object> response = new HashMap<String, Object>();
            response.put("errors", failedEntries);

            return Response.ok(response).build();
        }
        return Response.noContent().build();
    }

}
