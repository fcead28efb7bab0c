/*
 * Admin-only REST endpoints for user accounts: provisioning a new user by email, checking whether
 * a username exists, and listing users added since a given time together with their teams. A POST
 * first rejects an email that is already taken, then calls the static provision method. That
 * method creates the user, a personal team, a key for that team and the leader membership, and
 * finally sends a welcome email. Because the static method takes its EntityManager and SMTPService
 * as arguments, callers other than this resource can also use it.
 */
package driven.server.rest;

import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.common.datamodel.entity.UserUtil;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.entity.EntityManager;
import driven.common.util.logging.DrivenLogger;
import driven.management.entity.Key;
import driven.management.entity.Team;
import driven.management.entity.User;
import driven.management.entity.UserBuilder;
import driven.management.util.ProvisionType;
import driven.server.interceptor.RequiresSession;
import driven.server.interceptor.SessionType;
import driven.server.smtp.SMTPService;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("provision")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@RequestScoped
public class Provision {
    final EntityManager manager;
    final SMTPService smtpService;

    /**
     * Optional request-body field naming the provisioning type. If it is absent, io is used.
     */
    static final String PROVISION_TYPE_KEY = "src";

    @Inject
    public Provision(ESClientProvider esClientProvider, SMTPService smtpService) {
        // Each instance builds its own EntityManager from the injected client provider, which
        // means one per request because the class is request scoped.
        this.manager = new EntityManager(esClientProvider);
        this.smtpService = smtpService;
    }

    @POST
    @RequiresSession(value = SessionType.ADMIN)
    public Response provision(Map<String, Object> params) {
        // The email is both the username checked for duplicates and the name given to the new
        // user.
        String email = (String) params.get("email");
        // valueOf throws IllegalArgumentException for an unknown name, and a non-string value
        // causes a ClassCastException. Neither is caught by the handlers below.
        ProvisionType type = params.containsKey(PROVISION_TYPE_KEY) ? ProvisionType.valueOf((String) params.get(PROVISION_TYPE_KEY)) : ProvisionType.io;
        try {
            if (manager.usernameExists(email)) {
                DrivenLogger.LOG.error("user {} already exists, cannot provision", email);
                return Response.status(Response.Status.BAD_REQUEST).build();
            } else {
                // create user with same email, name, and a temporary password
                User user = provision(manager, smtpService, email, type);

                // The user id becomes a relative URI in the 201 Location header. An id that is not
                // valid URI syntax is reported as a server error.
                URI uri = new URI(user.getId());
                // The response body echoes the request parameters, never the generated password.
                return Response.created(uri).entity(params).build();
            }
        } catch (IOException exception) {
            DrivenLogger.LOG.error("error creating user", exception);
            return Response.serverError().build();
        } catch (URISyntaxException exception) {
            DrivenLogger.LOG.error("error creating user", exception);
            return Response.serverError().build();
        }
    }

    public static User provision(EntityManager entities, SMTPService smtp, String email, ProvisionType type) throws IOException {
        // Takes the first 8 characters of a random UUID string, which are 8 lowercase hex digits.
        // The user must change this password at first login.
        String password = UUID.randomUUID().toString().substring(0,8);
        // create user with same email, name, and a temporary password
        User user = UserBuilder.builder()
                .withName(email)
                .withEmail(email)
                .withPassword(password)
                .markCreated()
                .markModified()
                .mustChangePassword(true)
                .build();
        // The order is required: the user exists before the team is linked, and the team exists
        // before its key and leader membership. An IOException in a later step propagates after
        // the earlier entities are already stored.
        entities.create(user);
        DrivenLogger.LOG.info("created user {}", user.getName());

        // create a personal team for the user
        Team userTeam = Team.newTeam(user.getName());
        entities.create(userTeam);
        DrivenLogger.LOG.info("created team {}", userTeam.getName());

        // create a key for the user's personal team
        Key key = entities.createKey(userTeam);
        DrivenLogger.LOG.info("created team key [{}] for team {}", key.getId(), userTeam.getName());

        // add the user to the newly made team, with a LEADER role
        entities.setLeader(userTeam, user);
        DrivenLogger.LOG.info("added user {} as leader of self team", user.getName());

        // A failed email is only logged. The user is still returned and the POST still answers
        // 201, and this email is the only place the temporary password is sent.
        if (!smtp.welcomeEmail(user, password, type)) {
            DrivenLogger.LOG.error("Could not send welcome email to {}", user.getEmail());
        }

        return user;
    }

    @GET
    @Path("/exists/{username}")
    @RequiresSession(value = SessionType.ADMIN)
    public Response exists(@PathParam("username")final String username) {
        if (manager.usernameExists(username)) {
            return Response.ok().build();
        } else {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    @GET
    @Path("/added-since/{date}")
    @RequiresSession(value = SessionType.ADMIN)
    public Response addedSince(@PathParam("date") final Long dateVal) {
        // The path value is milliseconds since the epoch. JAX-RS rejects a non-numeric segment
        // before this method runs.
        Date date = new Date(dateVal);
        List<Map> data = new ArrayList();
        try {
            // Users go through UserUtil.publicView before serialization, and each list item pairs
            // one user with the teams looked up for them.
            List<User> users = UserUtil.publicView(manager.addedSince(date));
            for (User user : users) {
                Map item = new HashMap();
                item.put("user", user);
                item.put("teams", manager.getTeamsForUser(user));
                data.add(item);
            }
        } catch (IOException exception) {
            DrivenLogger.LOG.error("{} {}", exception.toString(), exception);
            return Response.serverError().build();
        }

        return Response.ok(data).build();
    }
}
