package driven.server.binding;

/**
 * Binds an uploaded app to the entity that owns the API key it was sent with.
 */
public interface BindingService {

    void bind(String appId, String apiKey, String index);
}
