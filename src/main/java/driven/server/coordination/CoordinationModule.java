package driven.server.coordination;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

/**
 * Joins the coordination cluster and starts the app watcher that only its leader runs.
 */
public class CoordinationModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(LeaderElection.class).in(Singleton.class);
        bind(PeriodicAppWatcher.class).asEagerSingleton();
    }
}
