package driven.management.entity;

import java.util.Date;

/**
 * Binds an app to the entity (mostly a team) whose API key it was uploaded with. Bindings are
 * child documents of their app in the index named by index.
 */
public class Binding extends Entity {

    public static final Binding EMPTY = new Binding();

    private String appId;
    private String entityId;
    private Type entityType;
    private String index;
    private Date created;

    private Binding() {
        super(null);
    }

    private Binding(String id, String appId, String entityId, Type entityType, String index, Date created) {
        super(id);
        this.appId = appId;
        this.entityId = entityId;
        this.entityType = entityType;
        this.index = index;
        this.created = created;
    }

    public static Binding create(String appId, Entity entity, String index) {
        return create(appId, entity.getId(), entity.getType(), index);
    }

    public static Binding create(String appId, String entityId, Type entityType, String index) {
        return new Binding(newId(), appId, entityId, entityType, index, new Date());
    }

    public String getAppId() {
        return appId;
    }

    public String getEntityId() {
        return entityId;
    }

    public Type getEntityType() {
        return entityType;
    }

    public String getIndex() {
        return index;
    }

    public Date getCreated() {
        return created;
    }
}
