/*
 * Holds one saved search document: its search and view parameter maps, its owner and audit fields,
 * and two visibility flags. newSearch builds a new search with a generated id, while the public
 * constructor restores every field of a stored search. There are no setters, but the getters hand
 * back the held maps themselves, so callers that edit parameters change this object's maps.
 */
package driven.management.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A saved search (a view): its search and view parameters, its owner, and whether it is public or
 * shared.
 */
public class SavedSearch extends Entity {

    public static final SavedSearch EMPTY = new SavedSearch();

    private String name;
    private Map<String, Object> searchParams;
    private String createdById;
    private Date created;
    private Date lastModified;
    private String lastModifiedById;
    private String description;
    private String viewType;
    private Map<String, Object> viewParams;
    /**
     * These are Boolean objects, so a search built through the public constructor may hold null
     * here instead of true or false, and callers that unbox them must allow for that.
     */
    private Boolean publicAccess;
    private Boolean shared;

    /**
     * Within this class only EMPTY is built this way; its null id makes isEmpty true and leaves
     * every field null.
     */
    private SavedSearch() {
        super(null);
    }

    public SavedSearch(String id, String name, Map<String, Object> searchParams, String createdById, Date created,
                       Date lastModified, String lastModifiedById, String description, String viewType,
                       Map<String, Object> viewParams, Boolean publicAccess, Boolean shared) {
        super(id);
        this.name = name;
        this.searchParams = searchParams;
        this.createdById = createdById;
        this.created = created;
        this.lastModified = lastModified;
        this.lastModifiedById = lastModifiedById;
        this.description = description;
        this.viewType = viewType;
        this.viewParams = viewParams;
        this.publicAccess = publicAccess;
        this.shared = shared;
    }

    /** A new private search of the user, with empty parameters. */
    public static SavedSearch newSearch(String name, String createdById, String viewType) {
        // publicAccess and shared both start false, and created is the current time. lastModified,
        // lastModifiedById and description start null, and both parameter maps are new, empty
        // HashMaps.
        return new SavedSearch(newId(), name, new HashMap<String, Object>(), createdById, new Date(), null, null, null,
            viewType, new HashMap<String, Object>(), false, false);
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getSearchParams() {
        return searchParams;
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

    public String getDescription() {
        return description;
    }

    public String getViewType() {
        return viewType;
    }

    public Map<String, Object> getViewParams() {
        return viewParams;
    }

    public Boolean getPublicAccess() {
        return publicAccess;
    }

    public Boolean getShared() {
        return shared;
    }
}
