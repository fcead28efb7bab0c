package driven.management.entity;

import java.util.Date;

/**
 * Links a left entity to a right one, as a user to a team it is a member of, or a saved search to
 * a team it is shared with.
 */
public class Relation extends Entity {

    public static final Relation EMPTY = new Relation();

    private String leftId;
    private Type leftType;
    private String rightId;
    private Type rightType;
    private Date created;

    private Relation() {
        super(null);
    }

    private Relation(String id, String leftId, Type leftType, String rightId, Type rightType, Date created) {
        super(id);
        this.leftId = leftId;
        this.leftType = leftType;
        this.rightId = rightId;
        this.rightType = rightType;
        this.created = created;
    }

    public static Relation create(Entity left, Entity right) {
        return new Relation(newId(), left.getId(), left.getType(), right.getId(), right.getType(), new Date());
    }

    public String getLeftId() {
        return leftId;
    }

    public Type getLeftType() {
        return leftType;
    }

    public String getRightId() {
        return rightId;
    }

    public Type getRightType() {
        return rightType;
    }

    public Date getCreated() {
        return created;
    }
}
