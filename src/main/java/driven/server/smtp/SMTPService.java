/*
 * Sends account-related emails built from templates. Each public notify method builds a
 * TemplateContext, renders it into a body, logs the event and hands the subject and body to
 * send(User, ...). Any exception is caught there and reported to the caller as false. send(User,
 * ...) refuses to send while SMTP is disabled, addresses one message to the user's email, and
 * passes it to the private send(Email). That method applies the host, port, optional login, TLS,
 * sender and bcc settings read from props at send time, then transmits. sendNotification takes
 * arbitrary recipients and goes straight to that transport step.
 */
package driven.server.smtp;

import com.google.inject.Inject;

import driven.common.DrivenProps;
import driven.common.util.DefaultMap;
import driven.common.util.logging.DrivenLogger;
import driven.management.entity.Team;
import driven.management.entity.Ticket;
import driven.management.entity.User;
import driven.management.util.ProvisionType;
import driven.server.smtp.template.ForgotPassword;
import driven.server.smtp.template.PasswordChanged;
import driven.server.smtp.template.TeamInvitation;
import driven.server.smtp.template.TemplateContext;
import driven.server.smtp.template.UserCreated;
import driven.server.smtp.template.UserUpdated;
import driven.server.smtp.template.WelcomeEmail;

import java.io.IOException;
import java.util.List;

import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;

public class SMTPService {

    /**
     * Queried on every send, so the SMTP settings and the enabled flag are read per message rather
     * than fixed at construction.
     */
    final DrivenProps props;

    @Inject
    public SMTPService( DrivenProps props ) throws IOException {
        this.props = props;
        // Only logs the enabled state; a disabled service still constructs, and its sends simply
        // return false.
        DrivenLogger.LOG.info( "smtp service is: {}", props.getSMTPEnabled() ? "enabled" : "disabled" );
    }

    public boolean notifyChangePassword( User user, String password ) {
        try {
            TemplateContext context = new PasswordChanged( user, password );
            // The template object renders itself, serving as both the template and the data it
            // merges.
            String msgBody = context.merge( context );

            DrivenLogger.LOG.info( "notifying {} of password change", user.getEmail() );

            // The result of send is returned directly, so false covers both a disabled SMTP
            // service and a delivery failure.
            return send( user, "Driven password changed", msgBody );
        } catch( Exception exception ) {
            DrivenLogger.LOG.error( "error sending email", exception );
        }

        return false;
    }

    public boolean notifyUserUpdated( User beneficiary ) {
        try {
            TemplateContext context = new UserUpdated( beneficiary );
            String msgBody = context.merge( context );

            DrivenLogger.LOG.info( "notifying {} of user account update", beneficiary.getEmail() );

            return send( beneficiary, "Driven user account updated", msgBody );
        } catch( Exception exception ) {
            DrivenLogger.LOG.error( "error sending email", exception );
        }

        return false;
    }

    public boolean notifyUserCreated( User beneficiary, String password ) {
        try {
            // Gets the server HTTP URL from props so the body can refer back to the server.
            TemplateContext context = new UserCreated( beneficiary, password, props.getHttpUrl() );
            String msgBody = context.merge( context );

            DrivenLogger.LOG.info( "notifying {} of user account creation", beneficiary.getEmail() );

            return send( beneficiary, "Driven user account created", msgBody );
        } catch( Exception exception ) {
            DrivenLogger.LOG.error( "error sending email", exception );
        }

        return false;
    }

    public boolean welcomeEmail( User beneficiary, String password, ProvisionType type ) {
        try {
            TemplateContext context = new WelcomeEmail( beneficiary, password, type, props.getHttpUrl(), props.getForumUrl() );
            String msgBody = context.merge( context );

            DrivenLogger.LOG.info( "notifying {} of welcome ( provision type = {} )", beneficiary.getEmail(), type );

            // The subject depends on provision type, for example forums gives "Welcome to the
            // Community" and io gives "Welcome to Driven".
            return send( beneficiary, WELCOME_SUBJECTS.get( type ), msgBody );
        } catch( Exception exception ) {
            DrivenLogger.LOG.error( "error sending email", exception );
        }

        return false;
    }

    /**
     * Constructed with "Welcome to Driven" as its default subject. The static block fills it when
     * the class loads, before any instance method can read it, even though the field appears after
     * the methods.
     */
    static final DefaultMap<ProvisionType, String> WELCOME_SUBJECTS = new DefaultMap<ProvisionType, String>( "Welcome to Driven" );

    static {
        WELCOME_SUBJECTS.put( ProvisionType.io, "Welcome to Driven" );
        WELCOME_SUBJECTS.put( ProvisionType.org, "Welcome to the Community" );
        WELCOME_SUBJECTS.put( ProvisionType.forums, "Welcome to the Community" );
    }

    public boolean notifyForgotPasswordTicket( User user, Ticket ticket ) {
        try {
            TemplateContext context = new ForgotPassword( user, ticket, props.getHttpUrl() );
            String msgBody = context.merge( context );

            // Logs the user name and ticket id rather than the email address.
            DrivenLogger.LOG.info( "notifying user {} of forgot password ticket {}", user.getName(), ticket.getId() );

            return send( user, "Password retrieval notification", msgBody );
        } catch( Exception exception ) {
            DrivenLogger.LOG.error( "error sending email", exception );
        }

        return false;
    }

    public boolean notifyExtantUserTeamInvitation( User extant, User from, Team team ) {
        try {
            TemplateContext context = new TeamInvitation( extant, from, team, props.getHttpUrl() );
            String msgBody = context.merge( context );

            DrivenLogger.LOG.info( "notifying user {} of invitation to team {}", extant.getName(), team.getName() );

            return send( extant, "Driven team invitation", msgBody );
        } catch( Exception exception ) {
            DrivenLogger.LOG.error( "error sending email", exception );
        }

        return false;
    }

    /**
     * Package-private helper used by every notify method. It returns true only when the transport
     * call completes without throwing.
     */
    boolean send( User beneficiary, String msgSubj, String msgBody ) {
        if( !props.getSMTPEnabled() ) {
            DrivenLogger.LOG.warn( "smtp notifications are not enabled" );
            // Disabled SMTP is reported with a warning and false, without building a message.
            return false;
        }

        try {
            Email email = new SimpleEmail();
            email.setMsg( msgBody );
            email.setSubject( msgSubj );
            email.addTo( beneficiary.getEmail() );

            send( email );

            return true;
        } catch( Exception exception ) {
            // The subject and recipient are logged alongside the exception; the caller only
            // receives false.
            DrivenLogger.LOG.error( "error sending email '{}' to {}", msgSubj, beneficiary.getEmail(), exception );
        }

        return false;
    }

    /**
     * Transport settings shared by both public sending paths, so every message uses the same
     * server, sender and bcc list.
     */
    private void send( Email email ) throws EmailException {
        email.setHostName( props.getSMTPHost() );
        email.setSmtpPort( props.getSMTPPort() );

        // Authentication is configured only when a username is set; otherwise the message is sent
        // without logging in.
        if( props.getSMTPUsername() != null )
            email.setAuthenticator( new DefaultAuthenticator( props.getSMTPUsername(), props.getSMTPPassword() ) );

        email.setStartTLSEnabled( props.getTLSEnabled() );

        email.setFrom( props.getSMTPFrom() );

        // Every address in the configured bcc list is copied onto each message; null means no bcc.
        List<String> blindCarbonCopy = props.getSMTPBcc();

        if( blindCarbonCopy != null ) {
            for( String bcc : blindCarbonCopy )
                email.addBcc( bcc );
        }

        email.send();
    }

    /**
     * The parameters run body first, then subject, the reverse of send(User, subject, body).
     * Recipients are given as varargs. Unlike send(User, ...), this path does not consult the SMTP
     * enabled flag.
     */
    public boolean sendNotification( String msgBody, String msgSubj, String... to ) {
        try {
            Email email = new SimpleEmail();
            email.setMsg( msgBody );
            email.setSubject( msgSubj );
            email.addTo( to );

            send( email );

            return true;
        } catch( Exception exception ) {
            // Failures, including invalid addresses, are logged with the recipient array and
            // reported as false.
            DrivenLogger.LOG.error( "error sending email '{}' to {}", msgSubj, to, exception );
        }

        return false;
    }
}
