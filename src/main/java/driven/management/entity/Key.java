package driven.management.entity;

/**
 * An API key; its id is the key itself, and it belongs to the entity named by entityId and
 * entityType.
 */
public class Key extends Entity {

    public static final Key EMPTY = new Key();

    private String entityId;
    private Type entityType;
    private Boolean deactivated;

    private Key() {
        super(null);
    }

    public Key(String id, String entityId, Type entityType, Boolean deactivated) {
        super(id);
        this.entityId = entityId;
        this.entityType = entityType;
        this.deactivated = deactivated;
    }

    public static Key createKey(Entity entity) {
        return createKey(newId(), entity);
    }

    public static Key createKey(String id, Entity entity) {
        return new Key(id, entity.getId(), entity.getType(), false);
    }

    public String getEntityId() {
        return entityId;
    }

    public Type getEntityType() {
        return entityType;
    }

    public Boolean getDeactivated() {
        return deactivated;
    }
}
