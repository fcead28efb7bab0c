package driven.server.binding;

import com.google.inject.Inject;

import driven.common.es.client.ESClientProvider;
import driven.common.es.client.entity.EntityManager;
import driven.common.util.StringUtil;
import driven.management.entity.Entity;
import driven.management.entity.Key;

import java.io.IOException;

import static driven.common.util.logging.DrivenLogger.LOG;

/**
 * Binds an app to the owner of its API key, or to the default team when it came without a known
 * key; an app already bound to that owner is left as it is.
 */
public class SimpleBindingService implements BindingService {

    final EntityManager manager;

    @Inject
    public SimpleBindingService(ESClientProvider clientProvider) {
        this.manager = new EntityManager(clientProvider);
    }

    @Override
    public synchronized void bind(String appId, String apiKey, String index) {
        try {
            Key key = StringUtil.isEmpty(apiKey) ? null : manager.getKey(apiKey);
            Entity owner = key == null || key.isEmpty() ? manager.getDefaultTeam() : manager.forKey(key);

            if (!manager.bindingExists(appId, owner))
                manager.bind(appId, owner, index);
        } catch (IOException exception) {
            LOG.error("unable to bind app {} for api key {}", appId, apiKey, exception);
        }
    }
}
