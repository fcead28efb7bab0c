package driven.server.license;

import com.google.inject.AbstractModule;

/**
 * Binds the license service, which installs the stored license when it starts.
 */
public class LicenseModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(LicenseService.class).asEagerSingleton();
    }
}
