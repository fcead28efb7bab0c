package driven.server.smtp;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

/**
 * Binds the mail service, which reads its driven.smtp.* settings itself.
 */
public class SMTPModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(SMTPService.class).in(Singleton.class);
    }
}
