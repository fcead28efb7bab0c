package driven.server.es;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

/**
 * Binds the service that reports the Elasticsearch cluster's status.
 */
public class ESStatusModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(ESStatusService.class).in(Singleton.class);
    }
}
