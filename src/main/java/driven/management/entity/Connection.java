/*
 * Holds a connection document of the entity index: its type, shared base parameters, per-team
 * parameter maps and audit fields. newConnection makes a new connection with a generated id and
 * empty, mutable collections. The public constructor rebuilds a stored connection field by field.
 * The getters return the held collections themselves, so any change made through them alters this
 * object.
 */
package driven.management.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A web connection (webhook, chat, paging or email) that app status messages are sent through.
 * Each team using it has an entry in teamParams holding its teamId.
 */
public class Connection extends Entity {

    public static final Connection EMPTY = new Connection();

    private String name;
    private String connType;
    private Map<String, Object> baseParams;
    private String description;
    private String createdById;
    private Date created;
    private Date lastModified;
    private String lastModifiedById;
    private List<Map<String, Object>> teamParams;

    /**
     * Within this class only EMPTY is built this way; its null id makes isEmpty true and leaves
     * every field null.
     */
    private Connection() {
        super(null);
    }

    public Connection(String id, String name, String connType, Map<String, Object> baseParams, String description,
                      String createdById, Date created, Date lastModified, String lastModifiedById,
                      List<Map<String, Object>> teamParams) {
        super(id);
        this.name = name;
        this.connType = connType;
        this.baseParams = baseParams;
        this.description = description;
        this.createdById = createdById;
        this.created = created;
        this.lastModified = lastModified;
        this.lastModifiedById = lastModifiedById;
        this.teamParams = teamParams;
    }

    /**
     * A new connection gets a fresh id and the current time as created. Both modification fields
     * are null, and the base and team parameter collections start empty.
     */
    public static Connection newConnection(String name, String connType, String description, String createdById) {
        return new Connection(newId(), name, connType, new HashMap<String, Object>(), description, createdById,
            new Date(), null, null, new ArrayList<Map<String, Object>>());
    }

    public String getName() {
        return name;
    }

    public String getConnType() {
        return connType;
    }

    public Map<String, Object> getBaseParams() {
        return baseParams;
    }

    public String getDescription() {
        return description;
    }

    public String getCreatedById() {
        return createdById;
    }

    public Date getCreated() {
        return created;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public String getLastModifiedById() {
        return lastModifiedById;
    }

    public List<Map<String, Object>> getTeamParams() {
        return teamParams;
    }
}
