package driven.common.es.client.entity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import driven.DrivenException;
import driven.common.es.ESUtil;
import driven.common.es.client.ESClientProvider;
import driven.common.es.index.TimeBasedIndex;
import driven.common.util.MultivaluedHashMap;
import driven.common.util.logging.DrivenLogger;
import driven.management.entity.Binding;
import driven.management.entity.Connection;
import driven.management.entity.Entity;
import driven.management.entity.Invitation;
import driven.management.entity.Key;
import driven.management.entity.Relation;
import driven.management.entity.SavedSearch;
import driven.management.entity.Team;
import driven.management.entity.Ticket;
import driven.management.entity.User;
import driven.management.entity.UserBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.metrics.max.InternalMax;
import org.elasticsearch.search.aggregations.metrics.min.InternalMin;

/**
 * Entity manager manages entities in the Driven data model (team, user, etc) on
 * behalf of the application tier. It interacts with the database tier that
 * stores the actual entity records.
 */
public class EntityManager {

    final UserClient userClient;
    final ExternalUserClient externalUserClient;
    final TeamClient teamClient;
    final SavedSearchClient savedSearchClient;
    final ConnectionClient connectionClient;
    final RelationClient relationClient;
    final KeyClient keyClient;
    final BindingClient bindingClient;
    final TicketClient ticketClient;
    final InvitationClient invitationClient;

    private final String index;

    public EntityManager(ESClientProvider esClientProvider) {
        //create clients
        userClient = new UserClient(esClientProvider);
        externalUserClient = new ExternalUserClient(esClientProvider);
        teamClient = new TeamClient(esClientProvider);
        savedSearchClient = new SavedSearchClient(esClientProvider);
        connectionClient = new ConnectionClient(esClientProvider);
        relationClient = new RelationClient(esClientProvider);
        keyClient = new KeyClient(esClientProvider);
        bindingClient = new BindingClient(esClientProvider);
        ticketClient = new TicketClient(esClientProvider);
        invitationClient = new InvitationClient(esClientProvider);
        index = esClientProvider.getIndexManager().getTimeBasedIndex(TimeBasedIndex.IndexType.DRIVEN_ENTITY).
                getIndexName();
    }

    /**
     * @return the name of the time-based entity index
     */
    public String getIndex() {
        return index;
    }

    /*
     * BEGIN User Client Operations
     * User Entity operations are supported
     */
    public User create(User user) throws IOException {
        // The isExternal flag picks the backing client, so a user must keep the same flag across
        // create, update and delete, or the call goes to the other store.
        if (user.getIsExternal()) {
            return externalUserClient.create(user);
        }
        return userClient.create(user);
    }

    public User update(User user) throws IOException {
        if (user.getIsExternal()) {
            return externalUserClient.update(user);
        }
        return userClient.update(user);
    }

    public void delete(User user) throws IOException {
        if (user.getIsExternal()) {
            externalUserClient.delete(user.getId());
        }
        else {
            userClient.delete(user.getId());
        }
    }

    public List<User> searchUsers(String nameOrEmailToken) throws IOException {
        List<User> users = userClient.inNameOrEmail(nameOrEmailToken);
        // The result is internal matches followed by external matches. Both lists are concatenated
        // without removing duplicates.
        users.addAll(externalUserClient.inNameOrEmail(nameOrEmailToken));
        return users;
    }
    /*
     * END User Client Operations
     */

    /**
     * Create a team.
     *
     * @param team the team to create; does not have to specify an id and will be
     * assigned one upon creation, if id is null
     * @return a representation of the newly persisted object
     */
    public Team create(Team team) throws IOException {
        return teamClient.create(team);
    }

    /**
     * Create a saved search.
     *
     * @param search the saved search to create; does not have to specify an id
     * and will be assigned one upon creation, if id is null
     * @return a representation of the newly persisted object
     */
    public SavedSearch create(SavedSearch search) throws IOException {
        return savedSearchClient.create(search);
    }

    /**
     * Get a saved search.
     *
     * @param id the saved search id
     * @return the saved search with that id, or an empty search with a null id
     * if not found; never returns null
     */
    public SavedSearch getSavedSearch(String id) throws IOException {
        return savedSearchClient.get(id);
    }

    /**
     * Update a saved search with the given name, search & view parameters,
     * userId, and lastUpdate time.
     */
    public SavedSearch updateSavedSearch(String ssId, String name, Map<String, Object> searchParams, String viewType, String userId, Map<String, Object> viewParams) throws IOException {
        SavedSearch ss = savedSearchClient.get(ssId);

        //merge the incoming map into the DB map
        //set the incoming DB map fields' values to null to avoid inserting possibly null values
        for (Map.Entry<String, Object> entry : ss.getSearchParams().entrySet()) {
            entry.setValue(null);
        }

        ss.getSearchParams().putAll(searchParams);

        // A null viewParams leaves the stored view params unchanged. A non-null map is merged the
        // same way as the search params, so keys missing from it become null.
        if (viewParams != null) {
            for (Map.Entry<String, Object> entry : ss.getViewParams().entrySet()) {
                entry.setValue(null);
            }
            ss.getViewParams().putAll(viewParams);
        }

        // Created and createdById come from the stored record. The last-update time is always now,
        // userId is the updater, and the flags publicAccess and shared are carried over unchanged.
        SavedSearch updSavedSearch = new SavedSearch(ss.getId(), name, ss.getSearchParams(), ss.getCreatedById(), ss.getCreated(), Calendar.getInstance().getTime(), userId, null, viewType, ss.getViewParams(), ss.getPublicAccess(), ss.getShared());

        return savedSearchClient.update(updSavedSearch, true);
    }

    public SavedSearch updateSavedSearch(SavedSearch toBeUpdated) throws IOException {
        //Note: getSavedSearches check access - we assume that the update has access
        return savedSearchClient.update(toBeUpdated);
    }

    /**
     * Deletes list of saved searches and the relations that have them as left
     * side.
     *
     * @param ids the saved search ids
     */
    public void deleteSavedSearches(List<String> ids) throws IOException {
        //note: getSavedSearches check access - we assume that the ids are a result of such a call
        for (String id : ids) {
            // delete records from ES index
            savedSearchClient.delete(id);
        }
        //clean related perms
        List<Relation> teamShares = relationClient.forIdentityIds("leftId", ids.toArray(new String[ids.size()]));
        // The bulk delete is skipped when there are no relations to remove.
        if (!teamShares.isEmpty()) {
            Set<String> relIds = new HashSet<>();
            for (Relation relation : teamShares) {
                relIds.add(relation.getId());
            }
            //delete records from ES index
            relationClient.deleteBulk(relIds.toArray(new String[relIds.size()]));
        }
    }

    /**
     * Get saved searches for the userId, from all or personal user folders.
     */
    public List<SavedSearch> getSavedSearches(String userId, String sortBy, boolean ascending, int from, int count, boolean all) throws IOException {
        // sharedIds stays null unless 'all' is set and the user's teams share at least one saved
        // search. A null value means no shared searches are added to the listing.
        Set<String> sharedIds = null;
        if (all) {
            // A user carrying only the id is enough to resolve team membership.
            User user = UserBuilder.builder().withId(userId).build();
            List<Team> userTeams = getTeamsForUser(user);
            if (!userTeams.isEmpty()) {
                Set<String> teamIds = new HashSet<>();
                for (Team team : userTeams) {
                    teamIds.add(team.getId());
                }
                List<Relation> sss = relationClient.getRelationsForTeams(Entity.Type.savedSearch, teamIds.toArray(new String[teamIds.size()]));
                if (!sss.isEmpty()) {
                    sharedIds = new HashSet<>();
                    for (Relation relation : sss) {
                        sharedIds.add(relation.getLeftId());
                    }
                }
            }
        }
        return savedSearchClient.list(userId, sortBy, ascending, from, count, all, sharedIds);
    }

    /**
     * Resolves shared relations for views and returns map of team ids list by
     * view id.
     *
     * @param savedSearchIds - list of stored search ids for which shared
     * relations will be resolved
     * @return map of list teams ids by stored search id key
     */
    public Map<String, List<String>> getTeamIdsBySharedSavedSearchIds(String... savedSearchIds) throws IOException {
        Map<String, List<String>> result = new HashMap<>();
        List<Relation> relations = relationClient.forIdentityIds("leftId", savedSearchIds);
        for (Relation relation : relations) {
            if (!Entity.Type.team.equals(relation.getRightType())) {
                continue;
            }
            // Saved searches whose relations point at anything other than a team get no entry in
            // the map.
            List<String> teamIds = result.get(relation.getLeftId()) != null ? result.get(relation.getLeftId()) : new ArrayList<String>();
            result.put(relation.getLeftId(), teamIds);
            teamIds.add(relation.getRightId());

        }
        return result;
    }

    /**
     * Checks if user has access to saved searches
     *
     * @param ids saved search ids to be checked
     * @param userId the user id
     *
     * @return true if the user has access to all the saved searches, otherwise false.
     */
    public boolean hasSavedSearchAccess(List<String> ids, String userId) {
        // Duplicates are removed before counting, because the store counts each record once.
        // Example: ids [a, a, b] become {a, b}, and access holds only if the count is 2.
        Set<String> deDupIds = new HashSet<>(ids);
        long cnt = savedSearchClient.getESRecordsCount(deDupIds, userId);
        // Access is all-or-nothing. A single id that is unreadable or missing makes the count
        // smaller and the result false.
        return deDupIds.size() == cnt;
    }

    /**
     * Create a connection.
     *
     * @param webConn the connection to create; does not have to specify an id
     * and will be assigned one upon creation, if id is null
     * @return a representation of the newly persisted object
     */
    public Connection create(Connection webConn) throws IOException {
        return connectionClient.create(webConn);
    }

    /**
     * Retrieve an existing connection by id
     *
     * @param id the connection id
     * @return the connection with that id, otherwise an empty connection never
     * null
     */
    public Connection getConnection(String id) throws IOException {
        return connectionClient.get(id);
    }

    public void deleteConnection(String id) throws IOException {
        //also cleans message rules for the teams if there is any
        Connection toDelete = connectionClient.get(id);
        for (Map<String, Object> teamRef : toDelete.getTeamParams()) {

            String teamId = (String) teamRef.get("teamId");
            Team team = getTeam(teamId);

            // Teams without message rules need no change.
            if (team.getMessageRules() == null) {
                continue;
            }

            //collect message rules of the team that reference the specified connection (id)
            List<Map<String, String>> rulesToDelete = new ArrayList<>();
            for (Map<String, String> rule : team.getMessageRules()) {
                if (id.equals(rule.get("connId"))) {
                    rulesToDelete.add(rule);
                }
            }

            //remove message rules
            if (!rulesToDelete.isEmpty()) {
                team.getMessageRules().removeAll(rulesToDelete);
                teamClient.update(team); //save updated team
            }
        }
        connectionClient.delete(id);
    }

    public List<Connection> getConnections(String teamId) throws IOException {
        return connectionClient.getConnections(teamId);
    }

    /**
     * Update a connection.
     *
     * @return a representation of the updated object
     */
    public Connection update(Connection webConn) throws IOException {
        return connectionClient.update(webConn);
    }

    /**
     * Update a team. Null name, description, appVisibility and
     * appDiscoverability keep the team's current values.
     *
     * @param team the team to be updated
     * @param name the new name of the team, or null to keep the current name
     * @param description the new description of the team, or null to not have a
     * new description
     * @param deleted the new deleted state of the team
     * @return a representation of the updated object
     */
    public Team update(Team team, String name, String description, Boolean appVisibility, Boolean appDiscoverability, Boolean deleted) throws IOException {
        // A null deleted flag is passed through as null and is not replaced by the team's current
        // value, unlike name, description and the app flags.
        Team update = new Team(team.getId(),
                name != null ? name : team.getName(),
                description != null ? description : team.getDescription(),
                team.getLeaderId(),
                team.getCreated(),
                team.getExternalLinks(),
                team.getMessageRules(),
                appVisibility != null ? appVisibility : team.getAppVisibility(),
                appDiscoverability != null ? appDiscoverability : team.getAppDiscoverability(),
                deleted);
        return teamClient.update(update);
    }

    /**
     * Add link data to an external link list of a team; the link is assigned a
     * new id.
     *
     * @param teamId the team id
     * @param link the link data map to be added
     * @return a representation of the updated team object
     */
    public Team addLink(String teamId, Map<String, String> link) throws IOException {
        Team origTeam = this.getTeam(teamId);
        // A team with no link list gets a new empty list, so the add below never hits null.
        Team update = new Team(origTeam.getId(), origTeam.getName(), origTeam.getDescription(),
                origTeam.getLeaderId(), origTeam.getCreated(),
                origTeam.getExternalLinks() != null ? origTeam.getExternalLinks() : new ArrayList<Map<String, String>>(),
                origTeam.getMessageRules(), origTeam.getAppVisibility(), origTeam.getAppDiscoverability(), null);
        // The caller's map is mutated: any existing "id" entry is overwritten with a new id.
        link.put("id", Entity.newId());
        update.getExternalLinks().add(link);

        return teamClient.update(update);
    }

    /**
     * Removes a link data entry from the external link list of the team.
     *
     * @param teamId the team id
     * @param linkId the link id
     * @return a representation of the updated team object
     */
    public Team removeLink(String teamId, String linkId) throws IOException {
        Team origTeam = this.getTeam(teamId);
        // An empty link list is not treated as a special case: the team is still saved, even when
        // no link matched.
        if (origTeam.getExternalLinks() == null) { //nothing to delete
            return origTeam;
        }

        for (Map<String, String> link : origTeam.getExternalLinks()) {
            if (linkId.equals(link.get("id"))) {
                // The break right after remove is required: continuing to iterate a list after
                // removing from it through the list itself would raise
                // ConcurrentModificationException. Only the first link with a matching id is
                // removed.
                origTeam.getExternalLinks().remove(link);
                break;
            }
        }

        return teamClient.update(origTeam);
    }

    /**
     * Add message rule to the message rule list of a team.
     *
     * @param teamId the team id
     * @param rule the rule map to be added
     * @return a representation of the updated team object
     */
    public Team addMsgRule(String teamId, Map<String, String> rule) throws IOException {
        Team origTeam = this.getTeam(teamId);
        // A team with no rule list gets a new empty list, so the add below never hits null.
        Team update = new Team(origTeam.getId(), origTeam.getName(), origTeam.getDescription(),
                origTeam.getLeaderId(), origTeam.getCreated(), origTeam.getExternalLinks(),
                origTeam.getMessageRules() != null ? origTeam.getMessageRules() : new ArrayList<Map<String, String>>(), origTeam.getAppVisibility(), origTeam.getAppDiscoverability(), null);
        // The caller's rule map is mutated: "id" gets a new id and "teamId" is forced to this
        // team.
        rule.put("id", Entity.newId());
        rule.put("teamId", teamId);
        update.getMessageRules().add(rule); //add new message rule

        return teamClient.update(update);
    }

    /**
     * Removes a message rule data entry from the message rule list of the team.
     *
     * @param teamId the team id
     * @param ruleId the rule id
     * @return a representation of the updated team object
     */
    public Team removeMsgRule(String teamId, String ruleId) throws IOException {
        Team origTeam = this.getTeam(teamId);
        // The team is returned without saving only when it has no rule list at all.
        if (origTeam.getMessageRules() == null) { //nothing to delete
            return origTeam;
        }

        for (Map<String, String> rule : origTeam.getMessageRules()) {
            if (ruleId.equals(rule.get("id"))) {
                // The break right after remove is required: continuing the iteration after a
                // structural change would raise ConcurrentModificationException. Only the first
                // rule with a matching id is removed.
                origTeam.getMessageRules().remove(rule);
                break;
            }
        }

        return teamClient.update(origTeam);
    }

    /**
     * Get a user.
     *
     * @param id the user id
     * @return the user with that id, or an empty user with a null id if not
     * found; never returns null
     */
    public User getUser(String id) throws IOException {
        // Internal users are checked first. The external store is consulted only when no internal
        // user has the id.
        User user = userClient.get(id);
        if (user.isEmpty()) { //checking external
            user = externalUserClient.get(id);
        }

        return user;
    }

    /**
     * Get list of users that has been or will be added later than a date.
     */
    public List<User> addedSince(Date date) throws IOException {
        return userClient.addedSince(date);
    }

    /**
     * Count the number of users that belong to a team.
     *
     * @param team the team for which the report is generated
     * @return the number of users belonging to this team
     */
    public long userCount(Team team) throws IOException {
        return relationClient.userCount(team);
    }

    /**
     * Get a team.
     *
     * @param id the team id
     * @return the team with that id, or an empty team with a null id if not
     * found; never returns null
     */
    public Team getTeam(String id) throws IOException {
        return teamClient.get(id);
    }

    /**
     * Get the default team.
     *
     * @return the default team or an empty team if not defined
     */
    public Team getDefaultTeam() throws IOException {
        // The same fixed id is used when the default team is created. An empty team comes back
        // before initialization has run.
        return teamClient.get("000000009D0147679D34B0BA00000000");
    }

    /**
     * Get a key.
     *
     * @param id the key id
     * @return the key with that id, or an empty key with a null id if not
     * found; never returns null
     */
    public Key getKey(String id) throws IOException {
        return keyClient.get(id);
    }

    /**
     * Get the users that are members of a team.
     */
    public List<User> getUsers(Team team) throws IOException {
        List<Relation> relations = relationClient.forTeam(team);
        List<String> userIds = new ArrayList<>();
        for (Relation relation : relations) {
            if (relation.getLeftId() != null && Entity.Type.user.equals(relation.getLeftType())) {
                userIds.add(relation.getLeftId());
            }

        }

        return getUsers(userIds);
    }

    /**
     * BEWARE: list might contain external users that are not in UI do not use
     * this method in UI
     */
    public List<User> getUsers(List<String> userIds) throws IOException {
        List<User> users = new ArrayList<>();
        users.addAll(userClient.get(userIds));
        // If the internal store returns fewer users than ids were asked for, the rest are looked
        // up among external users. When every id resolves internally, the external store is never
        // queried.
        if (userIds.size() > users.size()) {
            //probably there are external users as well
            users.addAll(externalUserClient.get(userIds));
        }
        return users;
    }

    /**
     * Get a collection user id as a key and total number of teams for the user
     * as value.
     */
    public Map<String, Map<String, Object>> getUserTeamMembershipCounts() {
        return relationClient.userTeamMembershipCountReport();
    }

    /**
     * Get all users.
     *
     * @return the list of all users on the system, internal and external
     */
    public List<User> listUsers() throws IOException {
        List<User> users = new ArrayList<>();
        users.addAll(userClient.list());
        users.addAll(externalUserClient.list());
        return users;
    }

    /**
     * Return true if a user with that name already exists.
     */
    public boolean usernameExists(String name) {
        return userClient.nameExists(name);
    }

    /**
     * Get a user by name
     */
    public User userForName(String name) {
        return userClient.named(name);
    }

    /**
     * Get an external user by name
     */
    public User extUserForName(String name) {
        return externalUserClient.named(name);
    }

    /**
     * Get a user by email
     */
    public User userForEmail(String email) {
        return userClient.withEmail(email);
    }

    /**
     * Get an external user by email
     */
    public User extUserForEmail(String email) {
        return externalUserClient.withEmail(email);
    }

    /**
     * Provides many teams by ids for one application id.
     *
     * @param appsIds - the application ids
     * @param teamsForUser - cache teams for a user
     * @return many teams by app id. Teams are associated with application ids
     * by bindings.
     */
    public MultivaluedHashMap<String, Team> getTeamsByAppIds(Collection<String> appsIds, Map<String, Team> teamsForUser) {
        MultivaluedHashMap<String, Team> result = new MultivaluedHashMap<>();

        if (appsIds == null || appsIds.isEmpty()) {
            return result;
        }
        Map<String, Team> teamsById = new HashMap<>();
        for (Team team : teamsForUser.values()) {
            teamsById.put(team.getId(), team);
        }

        try {
            int limit = 1000;
            int count = 0;
            List<String> appIdsList = new ArrayList<>(appsIds);
            // Bindings are fetched in pages of at most 1000 app ids. Example: 2500 ids give the
            // slices [0,1000), [1000,2000) and [2000,2500). The do-while runs at least once, which
            // is fine here because the empty case returns earlier.
            do {
                // The upper bound is clamped to the id count, so the last page may be shorter than
                // the limit.
                int end = Math.min(count + limit, appsIds.size());
                List<String> pageIds = appIdsList.subList(count, end);
                count = end;
                List<Binding> teamBindings = bindingClient.teamsForAppIds(pageIds, null);

                for (Binding teamRef : teamBindings) {
                    // Teams already held by the caller are reused. Only teams missing from that
                    // cache cost an extra lookup per binding.
                    Team t = teamsById.get(teamRef.getEntityId());
                    if (t == null) {
                        t = this.teamClient.get(teamRef.getEntityId());
                    }
                    result.add(teamRef.getAppId(), t);

                }
            } while (count < appsIds.size());

        } catch (IOException exception) {
            DrivenLogger.LOG.error("Error resolving teams for apps, skipping.", exception);
        }

        return result;
    }

    public List<Team> getTeams(User user) throws IOException {
        List<Relation> relations = relationClient.forUser(user);
        List<String> teamIds = new ArrayList<>();

        for (Relation relation : relations) {
            if (Entity.Type.team.equals(relation.getRightType())) {
                teamIds.add(relation.getRightId());
            }
        }
        return teamClient.get(teamIds);
    }

    public List<Team> getTeamsForUser(String username) throws IOException {
        return getTeams(this.userForName(username));
    }

    /**
     * @param includeDeleted if true, deleted teams are included
     */
    public List<Team> getAllTeams(boolean includeDeleted) throws IOException {
        return teamClient.list(includeDeleted);
    }

    public List<Team> getTeams(Collection<String> teamIds) throws IOException {
        return teamClient.get(teamIds);
    }

    public Set<String> getTeamIdsForDiscoverability(Boolean value) {
        return teamClient.getIdsForDiscoverability(value);
    }

    /**
     * Get a collection of team id as a key and total number of users for the
     * team as value.
     */
    public Map<String, Integer> teamMembershipCounts() {
        return relationClient.teamMembershipCountReport();
    }

    /**
     * Get a collection of team id as a key and total number of distinct
     * applications as a value.
     */
    public Map<String, Number> teamAppCounts(Collection<String> teamIds) {
        return ESUtil.stringTermToMap(bindingClient.teamAppCounts(teamIds));
    }

    public void addUser(User user, Team team) throws IOException {
        Relation relation = Relation.create(user, team);
        relationClient.create(relation);
    }

    /**
     * Adds users to a team only if a user is not a member.
     */
    public void addTeamUsers(Team team, String... userIds) throws IOException {
        for (String userId : userIds) {
            User user = UserBuilder.builder().withId(userId).build();
            // The membership check prevents duplicate user-team relations. Each id costs one
            // lookup, and repeated ids in the argument are skipped after the first one.
            if (!isMember(user, team)) {
                Relation relation = Relation.create(user, team);
                relationClient.create(relation);
            }
        }
    }

    /**
     * Shares a view with unshared teams
     */
    public void shareViewWithTeams(String viewId, List<String> teamIds) throws IOException {
        // A stub that carries only the id is enough for the relation lookup and creation.
        SavedSearch view = new SavedSearch(viewId, null, null, null, null, null, null, null, null, null, null, false);
        for (String teamId : teamIds) {
            Team team = new Team(teamId, null, null, null, null, null, null, null, null, null);
            // The relation is created only if one does not already exist, so sharing again is
            // idempotent.
            if (!relationClient.areRelated(view, team)) {
                Relation relation = Relation.create(view, team);
                relationClient.create(relation);
            }

        }

    }

    /**
     * Unshares a view with teams
     */
    public void unshareViewWithTeams(String viewId, List<String> teamIds) throws IOException {
        List<Relation> relations = relationClient.forIdentityIds("leftId", viewId);
        for (Relation relation : relations) {

            // Only relations whose left side is a saved search are deleted. Teams not in teamIds
            // remain shared.
            if (Entity.Type.savedSearch.equals(relation.getLeftType()) && teamIds.contains(relation.getRightId())) {
                relationClient.delete(relation.getId());
            }
        }
    }

    public boolean isMember(User user, Team team) throws IOException {
        return relationClient.areRelated(user, team);
    }

    public void removeUser(User user, Team team) throws IOException {
        List<Relation> relations = relationClient.forUserForTeam(user, team);
        for (Relation relation : relations) {
            relationClient.delete(relation.getId());
        }
    }

    public Team setLeader(Team team, User user) throws IOException {
        // A leader must be a member. The membership relation is added before the team records the
        // leader id.
        if (!isMember(user, team)) {
            addUser(user, team);
        }
        return teamClient.update(new Team(team.getId(), team.getName(), team.getDescription(), user.getId(), team.getCreated(), team.getExternalLinks(), team.getMessageRules(), team.getAppVisibility(), team.getAppDiscoverability(), null));
    }

    public List<Key> getKeys(Entity identity) throws IOException {
        return keyClient.forIdentity(identity);
    }

    public Key createKey(Entity identity) throws IOException {
        return keyClient.create(Key.createKey(identity));
    }

    public void deleteKey(Key key) throws IOException {
        keyClient.delete(key.getId());
    }

    /**
     * The key is deleted and re-created under the same id, now pointing at the given entity with
     * the flag false. If create fails after the delete, the key is gone.
     */
    public Key claimKey(Key key, Entity entity) throws IOException {
        keyClient.delete(key.getId());
        return keyClient.create(new Key(key.getId(), entity.getId(), entity.getType(), false));
    }

    public Entity forKey(Key key) throws IOException {
        Entity.Type type = key.getEntityType();
        String id = key.getEntityId();
        // Only user, team, key and relation are valid key owners. Any other type raises
        // DrivenException.
        switch (type) {
            case user:
                return getUser(id);
            case team:
                return teamClient.get(id);
            case key:
                return keyClient.get(id);
            case relation:
                return relationClient.get(id);
            default:
                throw new DrivenException(String.format("invalid identity type %s for apiKey %s", type, key.getId()));
        }
    }

    public Binding bind(String appId, Entity identity, String index) throws IOException {
        return bindingClient.create(Binding.create(appId, identity, index));
    }

    /**
     * Delete comes before create. If the create fails, the old binding is already removed.
     */
    public Binding replace(Binding binding, Binding replacement) throws IOException {
        bindingClient.delete(binding.getId());
        return bindingClient.create(replacement);
    }

    public boolean bindingExists(String appId, Entity identity) throws IOException {
        return bindingClient.bindingExists(appId, identity);
    }

    public List<Binding> getBindings(Entity entity) throws IOException {
        return bindingClient.forIdentity(entity);
    }

    public List<Binding> getAppBindings(String appId) throws IOException {
        return bindingClient.forAppId(appId);
    }

    public List<Binding> getTeamBindingsForApps(Collection<String> appIds, Collection<String> entityIds) throws IOException {
        return bindingClient.teamsForAppIds(appIds, entityIds);
    }

    /**
     * Provides a set of entity ids that are bound to apps with appId
     */
    public Set<String> getEntityIds(String appId) throws IOException {
        List<Binding> bindings = getAppBindings(appId);

        // A tree set yields entity ids sorted and without duplicates. Null entity ids are skipped,
        // since a TreeSet would reject them.
        Set<String> entityIds = Sets.newTreeSet();

        if (bindings != null) {
            for (Binding binding : bindings) {
                if (binding.getEntityId() != null) {
                    entityIds.add(binding.getEntityId());
                }

            }
        }

        return entityIds;
    }

    public void delete(Binding binding) throws IOException {
        // a binding lives in its app's index, routed by the app
        bindingClient.getClient().prepareDelete(binding.getIndex(), bindingClient.getType(), binding.getId()).setRouting(binding.getAppId())
                .setRefresh(true).execute().actionGet();
    }

    public long bindingCount(Team... teams) throws IOException {
        return bindingClient.count(teams);

    }

    public List<String> getAppIds(Entity identity) throws IOException {
        List<String> ids = new ArrayList<>();
        List<Binding> bindings = bindingClient.forIdentity(identity);
        for (Binding binding : bindings) {
            ids.add(binding.getAppId());
        }
        return ids;
    }

    public void create(Ticket ticket) throws IOException {
        ticketClient.create(ticket);
    }

    public void close(Ticket ticket) throws IOException {
        ticketClient.update(Ticket.markClosed(ticket));
    }

    public Ticket getTicket(String id) throws IOException {
        return ticketClient.get(id);
    }

    public Invitation getInvitation(String id) throws IOException {
        return invitationClient.get(id);
    }

    public void create(Invitation invitation) throws IOException {
        invitationClient.create(invitation);
    }

    public List<Invitation> getInvitations(User user) throws IOException {
        return invitationClient.forUser(user);
    }

    public List<Invitation> getInvitations(Team team) throws IOException {
        return invitationClient.forTeam(team);
    }

    public long invitationCount(Team team) throws IOException {
        return invitationClient.count(team);
    }

    public Invitation accept(Invitation invitation) throws IOException {
        Invitation modified = Invitation.accept(invitation);
        invitationClient.update(modified);
        return modified;
    }

    public Invitation decline(Invitation invitation) throws IOException {
        Invitation modified = Invitation.decline(invitation);
        invitationClient.update(modified);
        return modified;
    }

    public void delete(Invitation invitation) throws IOException {
        deleteInvitation(invitation.getId());
    }

    public void deleteInvitation(String id) throws IOException {
        invitationClient.delete(id);
    }

    public void deleteTeamKeys(Team team) throws IOException {
        List<Key> keys = getKeys(team);
        for (Key key : keys) {
            deleteKey(key);
        }
    }

    public void deleteSoft(Team team) throws IOException {
        // An empty team is not persisted, so there is nothing to clean.
        if (team.isEmpty()) {
            return;
        }

        // delete all keys
        this.keyClient.deleteFor(team);

        //delete all invitations
        invitationClient.deleteFor(team);

        //delete all relations and their records
        relationClient.deleteFor(team);

        // mark team deleted
        Team markDeleted = new Team(team.getId(), team.getName(), team.getDescription(), null, team.getCreated(), new ArrayList<Map<String, String>>(), new ArrayList<Map<String, String>>(), team.getAppVisibility(), team.getAppDiscoverability(), Boolean.TRUE);

        teamClient.update(markDeleted, true);

    }

    public List<Relation> getUserRelationsForTeam(Team team) throws IOException {
        return relationClient.getRelationsForTeams(Entity.Type.user, team.getId());
    }

    public Map<String, Map<String, Object>> getMaxUserCreatedDateForTeams(Collection<String> teamIds) {
        // The "teams" entry of the parsed aggregation is cast unchecked. If that entry is absent,
        // the result is null.
        return (Map<String, Map<String, Object>>) ESUtil.parseAggregations(this.relationClient.teamMaxUserCreatedDate(teamIds)).get("teams");
    }

    public Map<String, Number> getMinMaxAppDatesForTeam(String teamId) throws IOException {
        Map<String, Number> result = new HashMap<>();
        // Only the "min" and "max" aggregations are read. Any other key is ignored, and a missing
        // one leaves its entry out of the map.
        for (Map.Entry<String, Aggregation> entry : bindingClient.getMinMaxBindingDatesForTeam(teamId).entrySet()) {
            switch (entry.getKey()) {
                case "min":
                    result.put("min", ((InternalMin) entry.getValue()).getValue());
                    break;
                case "max":
                    result.put("max", ((InternalMax) entry.getValue()).getValue());
                    break;
            }
        }

        return result;
    }

    public List<Relation> getTeamRelationsForUser(User user) throws IOException {
        return this.relationClient.getTeamRelationsForUser(user);
    }

    public List<Team> getTeamsForUser(User user) throws IOException {
        List<Relation> relations = this.relationClient.getTeamRelationsForUser(user);
        List<Team> teams = new ArrayList<>();

        for (Relation relation : relations) {
            // One lookup per relation. The order follows the relations, and repeated team ids
            // produce repeated teams.
            Team team = teamClient.get(relation.getRightId());
            teams.add(team);
        }
        return teams;
    }

    public void initDefaultsHard() throws IOException {
        // create default team
        Team defaultTeam = initializeDefaultTeam();

        // initialize default team apiKey from system property
        boolean isDev = false;
        // When the system property is set, the default team's key takes its value and the admin is
        // not forced to change the password.
        String keyFromEnv = System.getProperty("driven.dev.apikey");
        if (keyFromEnv != null) {
            //create key from given value
            isDev = true;
            Key key = Key.createKey(keyFromEnv, defaultTeam);
            // claimKey removes any record with this key id before creating it again for the
            // default team.
            claimKey(key, defaultTeam);
        }
        else {
            createKey(defaultTeam);
        }

        // create admin
        User admin = initializeAdminUser(!isDev);

        //set relations
        setLeader(defaultTeam, admin);

        // create initial default views
        createDefaultSavedSearches(admin);
    }

    public void initDefaultsSoft() throws IOException {
        // check default team
        Team defaultTeam = getDefaultTeam();
        // Each step below runs only if that piece is missing, so this method can be called on
        // every start without creating duplicates.
        if (defaultTeam.isEmpty()) {
            defaultTeam = initializeDefaultTeam();
        }

        // check api key for default team
        if (getKeys(defaultTeam).isEmpty()) {
            createKey(defaultTeam);
        }

        // check admin
        User admin = userForName("admin");
        if (admin.isEmpty()) {
            admin = initializeAdminUser();
        }

        //check relations
        if (!isMember(admin, defaultTeam)) {
            addUser(admin, defaultTeam);
        }
        // The leader is set again even when it is already the admin, so the default team's leader
        // always ends up being the admin.
        setLeader(defaultTeam, admin);

    }

    Team initializeDefaultTeam() throws IOException {
        // This id must match the one used by getDefaultTeam, or the soft initialization would not
        // find the team and would create it again.
        Team defaultTeam = new Team("000000009D0147679D34B0BA00000000", "Default", "The default team for apps without an API key", null, new Date(), new ArrayList<Map<String, String>>(), new ArrayList<Map<String, String>>(), null, null, null);
        create(defaultTeam);
        DrivenLogger.LOG.info("initialized default team");
        return defaultTeam;
    }

    User initializeAdminUser() throws IOException {
        return initializeAdminUser(true);
    }

    User initializeAdminUser(boolean mustChangePassword) throws IOException {
        // Admin is always created as an internal user with the name "admin". mustChangePassword is
        // false only when a development key was supplied.
        User admin = UserBuilder.builder().isAdmin(true).withName("admin").withPassword("admin").mustChangePassword(mustChangePassword).markCreated().build();
        create(admin);
        DrivenLogger.LOG.info("initialized admin account: admin/admin. Please login and change the admin password.");
        return admin;
    }

    /**
     * Loads views from the initial-default-saved-searches.json resource and
     * creates a saved search in elasticsearch for each, with a newly generated id.
     * @param user the owner of the created saved searches
     */
    public void createDefaultSavedSearches(User user) throws IOException {

        new ObjectMapper().reader(SavedSearch.class);
        InputStream input = getClass().getResourceAsStream("/driven/common/es/data/initial-default-saved-searches.json");

        // A missing resource is only logged: no saved searches are created and no error is raised.
        if (input == null) {
            DrivenLogger.LOG.warn("no initial default views to import");
            return;
        }

        try {
            ObjectMapper mapper = new ObjectMapper();

            Map<String, Object> searches = (Map<String, Object>) mapper.reader(Map.class).
                    readValue(input);
            // When the file has no "savedSearches" key, the loop does nothing.
            List<Object> items = Collections.EMPTY_LIST;

            if (searches.containsKey("savedSearches")) {
                items = (List<Object>) searches.get("savedSearches");
            }

            for (Object item : items) {
                // Null entries in the list are skipped. Any other item must be a JSON object, or
                // the cast fails.
                if (item == null) {
                    continue;
                }

                Map<String, Object> map = (Map<String, Object>) item;

                String name = (String) map.get("name");
                Map<String, Object> searchParams = (Map<String, Object>) map.get("searchParams");
                String viewType = (String) map.get("viewType");
                Map<String, Object> viewParams = (Map<String, Object>) map.get("viewParams");
                Boolean publicAccess = (Boolean) map.get("publicAccess");
                Boolean shared = (Boolean) map.get("shared");

                // Each default view gets a new id, so each call creates another copy of every
                // view. The user is set as both creator and updater.
                SavedSearch newRecord = new SavedSearch(SavedSearch.newId(), name,
                        searchParams,
                        user.getId(), new Date(), new Date(), user.getId(), null,
                        viewType, viewParams, publicAccess, shared);

                this.savedSearchClient.create(newRecord);
            }

            DrivenLogger.LOG.info("created initial default views");
        } finally {
            // The stream is closed even when parsing or a create fails.
            IOUtils.closeQuietly(input);
        }

    }

    public void initAdminPassword() throws IOException {
        User stored = this.userForName("admin");
        if (stored.isEmpty()) {
            this.initializeAdminUser();
        }
        else {
            // The stored admin is reset to the password "admin" and must change it at the next
            // login. Other fields come from the stored record.
            User admin = UserBuilder.builder().fromTemplate(stored).withPassword("admin").mustChangePassword(true).build();
            userClient.update(admin);
        }
    }

    public void setAdminEmail(String email) throws IOException {
        User stored = this.userForName("admin");
        if (stored.isEmpty()) {
            // Unlike initAdminPassword, this method does not create a missing admin. It fails
            // instead.
            throw new IOException("admin user does not exist");
        }
        else {
            User admin = UserBuilder.builder().fromTemplate(stored).withEmail(email).build();
            userClient.update(admin);
        }
    }

    /**
     * Calls refresh index operation on the saved search index.
     */
    public void refreshEntityIndex() {
        // The refresh goes through the saved search client only, because all entity clients share
        // the index named in getIndex.
        this.savedSearchClient.refreshIndex();
    }

}
