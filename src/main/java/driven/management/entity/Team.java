/*
 * Holds a team document and builds two kinds of instance: stored teams from newTeam with a
 * generated id, and the All and My pseudo teams with fixed one-letter ids. Ids from newId are 32
 * hex characters, so "A" and "U" can never match a stored team. isAllTeamId and isUsersTeamId let
 * callers recognise the pseudo ids, and isLeader compares a user's id with leaderId.
 */
package driven.management.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A team of users; apps are bound to teams. Two pseudo teams stand for a selection rather than a
 * stored team: all teams, and the teams of the current user.
 */
public class Team extends Entity {

    public static final Team EMPTY = new Team();

    /**
     * These ids are package-private; outside code recognises them through isAllTeamId and
     * isUsersTeamId instead of comparing strings.
     */
    static final String ALL_TEAM_ID = "A";
    static final String USERS_TEAM_ID = "U";

    private String name;
    private String description;
    private String leaderId;
    private Date created;
    private List<Map<String, String>> externalLinks;
    private List<Map<String, String>> messageRules;
    private Boolean appVisibility;
    private Boolean appDiscoverability;
    private Boolean deleted;

    private Team() {
        super(null);
    }

    public Team(String id, String name, String description, String leaderId, Date created,
                List<Map<String, String>> externalLinks, List<Map<String, String>> messageRules,
                Boolean appVisibility, Boolean appDiscoverability, Boolean deleted) {
        super(id);
        this.name = name;
        this.description = description;
        this.leaderId = leaderId;
        this.created = created;
        this.externalLinks = externalLinks;
        this.messageRules = messageRules;
        this.appVisibility = appVisibility;
        this.appDiscoverability = appDiscoverability;
        this.deleted = deleted;
    }

    public static Team newTeam(String name) {
        // The short form leaves description and all three flags null, not false, though both lists
        // still start empty.
        return newTeam(name, null, null, null, null);
    }

    public static Team newTeam(String name, String description, Boolean appVisibility, Boolean appDiscoverability, Boolean deleted) {
        // leaderId starts null, so isLeader gives false for any user on a team just made here.
        return new Team(newId(), name, description, null, new Date(), new ArrayList<Map<String, String>>(),
            new ArrayList<Map<String, String>>(), appVisibility, appDiscoverability, deleted);
    }

    public static Team makeAllTeam() {
        // Pseudo teams have no created date, lists or flags, so getExternalLinks and
        // getMessageRules return null here, not an empty list, and callers must handle that.
        return new Team(ALL_TEAM_ID, "All Teams", null, null, null, null, null, null, null, null);
    }

    public static Team makeUsersTeam() {
        return new Team(USERS_TEAM_ID, "My Teams", null, null, null, null, null, null, null, null);
    }

    /**
     * With the constant on the left, a null id gives false instead of throwing.
     */
    public static boolean isAllTeamId(String id) {
        return ALL_TEAM_ID.equals(id);
    }

    public static boolean isUsersTeamId(String id) {
        return USERS_TEAM_ID.equals(id);
    }

    public boolean isLeader(User user) {
        // False for a null user, or when no leader is set, as on a team from newTeam or a pseudo
        // team.
        return leaderId != null && user != null && leaderId.equals(user.getId());
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getLeaderId() {
        return leaderId;
    }

    public Date getCreated() {
        return created;
    }

    public List<Map<String, String>> getExternalLinks() {
        return externalLinks;
    }

    public List<Map<String, String>> getMessageRules() {
        return messageRules;
    }

    public Boolean getAppVisibility() {
        return appVisibility;
    }

    public Boolean getAppDiscoverability() {
        return appDiscoverability;
    }

    public Boolean getDeleted() {
        return deleted;
    }
}
