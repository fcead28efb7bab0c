package driven.management.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;
import java.util.UUID;

/**
 * Base of the documents stored in the entity index. An entity without an id is empty: clients hand
 * out the EMPTY instance of a type when nothing is found.
 */
public class Entity {

    /**
     * The kinds of entity; a type's name is the value stored in the type fields of relations,
     * keys and bindings.
     */
    public enum Type {
        user(User.class),
        team(Team.class),
        key(Key.class),
        relation(Relation.class),
        savedSearch(SavedSearch.class),
        binding(Binding.class),
        connection(Connection.class),
        invitation(Invitation.class),
        ticket(Ticket.class);

        final Class<? extends Entity> dataClass;

        Type(Class<? extends Entity> dataClass) {
            this.dataClass = dataClass;
        }

        /**
         * Maps a document type of the entity index to its class; an unknown type gives the class
         * of Entity.EMPTY.
         */
        public static Class<? extends Entity> getDataClass(String esType) {
            if (User.EXTERNAL_TYPE.equals(esType))
                return User.class;
            for (Type type : values()) {
                if (type.dataClass.getSimpleName().equals(esType))
                    return type.dataClass;
            }
            return EMPTY.getClass();
        }
    }

    public static final Entity EMPTY = new Entity(null);

    protected String id;

    protected Entity(String id) {
        this.id = id;
    }

    public static String newId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    public String getId() {
        return id;
    }

    @JsonIgnore
    public boolean isEmpty() {
        return id == null;
    }

    @JsonIgnore
    public Type getType() {
        for (Type type : Type.values()) {
            if (type.dataClass.isInstance(this))
                return type;
        }
        return null;
    }

    /** The document type this entity is written under in the entity index. */
    @JsonIgnore
    public String getESDocumentType() {
        return getClass().getSimpleName();
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && Objects.equals(id, ((Entity) other).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
