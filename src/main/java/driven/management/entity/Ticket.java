package driven.management.entity;

/**
 * A one-time ticket for the entity it names, such as a forgot-password request of a user; it is
 * open until closed.
 */
public class Ticket extends Entity {

    public static final Ticket EMPTY = new Ticket();

    private String entityId;
    private Boolean open;

    private Ticket() {
        super(null);
    }

    private Ticket(String id, String entityId, Boolean open) {
        super(id);
        this.entityId = entityId;
        this.open = open;
    }

    public static Ticket create(Entity entity) {
        return new Ticket(newId(), entity.getId(), true);
    }

    public static Ticket markClosed(Ticket ticket) {
        return new Ticket(ticket.getId(), ticket.entityId, false);
    }

    public String getEntityId() {
        return entityId;
    }

    public Boolean getOpen() {
        return open;
    }
}
