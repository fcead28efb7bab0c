package driven.server.smtp.template;

import java.util.HashMap;
import java.util.Map;

/**
 * The attributes of one email; merge fills them into the template the subclass names.
 */
public abstract class TemplateContext extends TemplateManager {

    private final Map<String, Object> context = new HashMap<>();

    protected void put(String name, Object value) {
        context.put(name, value);
    }

    public Map<String, Object> getContext() {
        return context;
    }

    public abstract Template getTemplate();
}
