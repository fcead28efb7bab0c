/*
 * Exposes saved searches over JSON REST: create, fetch one, list, update, delete, copy, and set
 * sharing, all behind a user session. Request bodies arrive as untyped maps. extractSearchParams
 * and extractViewParams filter and check them before anything is written through the
 * EntityManager. On the way out, removeNullProperties and handleSharingState turn each SavedSearch
 * into a map with an access type, and team details are hidden from non-owners. Most endpoints
 * catch any exception and answer 500, so access errors thrown inside the helpers reach the client
 * as server errors.
 */
package driven.server.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.common.DrivenProps;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.entity.EntityManager;
import driven.management.entity.SavedSearch;
import driven.management.entity.Team;
import driven.management.entity.User;
import driven.management.schema.AppSchema;
import driven.management.schema.ProcessSchema;
import driven.server.DrivenSession;
import driven.server.interceptor.RequiresSession;
import driven.server.interceptor.SessionType;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

import static driven.common.util.logging.DrivenLogger.LOG;

/**
 * SavedSearch CRUD, copy and sharing operations.
 */
@Path("savedSearch")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
@RequestScoped
public class SavedSearchHandler {

    // Used both as the key holding the owner's display name in responses and as the sort field
    // that getSavedSearches handles in memory instead of in the store.
    public static final String CREATED_BY_NAME = "createdByName";

    // The strings match the accessType values that shareSearch accepts and the values
    // handleSharingState writes into responses.
    static public final class AccessType {
        static public final String PUBLIC = "public";
        static public final String TEAM = "team";
        static public final String LINK = "link";
        static public final String OWNER = "owner";

        static public boolean isAccessType(String accessType) {
            return PUBLIC.equals(accessType) || TEAM.equals(accessType) || LINK.equals(accessType)
                    || OWNER.equals(accessType);
        }
    }

    // Built in the constructor from the injected provider, so each request-scoped handler has its
    // own manager.
    final EntityManager manager;
    // Supplies the calling user, admin flag and team map for every ownership and access check
    // below.
    final DrivenSession session;
    // Read only in checkUserTeamAccess, where its two discoverability flags can switch team checks
    // off.
    DrivenProps props;

    @Inject
    public SavedSearchHandler(ESClientProvider esClientProvider, DrivenSession session, DrivenProps props) {
        this.session = session;
        this.manager = new EntityManager(esClientProvider);
        this.props = props;
    }

    // A body without a "name" key gets 400, but a key with a null value passes this check. Team
    // access or view-parameter errors thrown during extraction are caught below and become 500.
    @SuppressWarnings("unchecked")
    @POST
    @RequiresSession(SessionType.USER)
    public Response createSearch(Map<String, Object> params) {
        SavedSearch search;
        try {
            if (!params.containsKey("name")) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            String name = (String) params.get("name");
            String viewType = (String) params.get("viewType");
            search = SavedSearch.newSearch(name, session.getUser().getId(), viewType);
            // The searchParams pass through the whitelist, and any team value is checked against
            // the caller's teams before the search is stored.
            search.getSearchParams().putAll(extractSearchParams((Map<String, Object>) params.get("searchParams")));
            if (params.get("viewParams") != null) {
                search.getViewParams().putAll(extractViewParams((Map<String, Map<String, Object>>) params.get("viewParams")));
            }
            manager.create(search);
            LOG.info("created saved search {} [{}]", search.getName(), search.getId());
            // The Location header is built from the bare id, so it resolves relative to the
            // request URI.
            URI uri = new URI(search.getId());
            return Response.created(uri).entity(search).build();
        } catch (Exception e) {
            LOG.error("error creating saved search", e);
            return Response.serverError().build();
        }
    }

    // Whitelist for searchParams keys. Any other key in a request body is silently dropped by
    // extractSearchParams.
    private Set<String> queryParamNames = new HashSet<>(Arrays.asList(
            "from", "resultCount",
            "name", "id", "tags", "owner", "processID", "statement", "filename",
            "command", "since", "sort", "status", "team", "text-search",
            "till",
            "apps_since", "apps_till"));

    // Returns a new map holding only whitelisted keys; a null input yields an empty map. A numeric
    // "since" such as 12345 is stored as the string "12345", and other values keep their type.
    private Map<String, Object> extractSearchParams(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        if (null != params) {
            for (String key : params.keySet()) {
                if (queryParamNames.contains(key)) {
                    // Throws when the caller may not use the requested team, which aborts the
                    // whole create or update.
                    if ("team".equals(key)) checkUserTeamAccess(params.get(key));
                    result.put(key, ("since".equals(key) && params.get(key) != null) ? "" + params.get(key) : params.get(key));
                }
            }
        }
        return result;
    }

    // Passes the view params through unchanged except for one check on table.selectedColumns. A
    // String, or a non-empty collection whose first element is a String, is rejected with a
    // RuntimeException. An empty collection or one with non-string elements is accepted.
    @SuppressWarnings("unchecked")
    private Map<String, Object> extractViewParams(Map<String, Map<String, Object>> params) {
        Map<String, Object> result = new HashMap<>();
        if (params == null) {
            return result;
        }
        if (params.get("table") != null && params.get("table").get("selectedColumns") != null) {
            Object columns = params.get("table").get("selectedColumns");
            if (columns instanceof String || (!((Collection)columns).isEmpty() && ((Collection)columns).iterator().next() instanceof String)) {
                throw new RuntimeException("viewParams.table.selectedColumns type mismatch ");
            }
        }
        result.putAll(params);
        return result;
    }

    // Admins and a null team skip all checks. A team value may be a collection of ids or a
    // comma-separated string, so "a,b" is checked as "a" and "b".
    private void checkUserTeamAccess(Object team) {
        if (null != team) {
            if (!session.getUser().getIsAdmin()) {
                Iterable<String> teams = (team instanceof Collection) ? (Collection) team : Arrays.asList(StringUtils.split((String) team, ','));
                for (String teamId : teams) {
                    // Only enforced when both discoverability flags are false. Since && binds
                    // tighter than ||, the all-teams id is always refused, and any other id is
                    // refused unless it is in the session's teams or is a users-team id.
                    if (!props.getAppsDiscoverabilityDefault() && !props.getAppsDiscoverabilityTeamConfigEnabled() &&
                            (Team.isAllTeamId(teamId) || !session.getTeams().containsKey(teamId) && !Team.isUsersTeamId(teamId)))
                        throw new RuntimeException("User " + session.getUser().getId() + " not supposed to have access to team: " + teamId);
                }
            }
        }
    }

    // Readable by the creator or by anyone once the search is marked shared; everyone else gets
    // 403, and a missing search gets 404.
    @SuppressWarnings("unchecked")
    @GET
    @Path("/{id}")
    @RequiresSession(SessionType.USER)
    public Response getSavedSearch(@PathParam("id") String id) {
        try {
            SavedSearch savedSearch = manager.getSavedSearch(id);
            if (savedSearch.isEmpty()) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            if (session.getUser().getId().equals(savedSearch.getCreatedById()) || savedSearch.getShared()) {
                removeNullProperties(savedSearch);
                // Only this id's team list is passed, which may be null when the search is shared
                // with no team.
                Map<String, Object> result =
                        handleSharingState(savedSearch, manager.getTeamIdsBySharedSavedSearchIds(new String[] {id}).get(id));
                result.put(CREATED_BY_NAME, manager.getUser(savedSearch.getCreatedById()).getName());
                // The last modifier's name is looked up only when an id is recorded, so searches
                // never edited have no lastModifiedByName.
                if (StringUtils.isNotBlank(savedSearch.getLastModifiedById())) {
                    result.put("lastModifiedByName", manager.getUser(savedSearch.getLastModifiedById()).getName());
                }
                // defaults
                if (result.get("viewParams") == null) {
                    result.put("viewParams", new HashMap<String, Object>());
                }
                // The response map comes from Jackson conversion, so nested objects are plain maps
                // and can take the defaults filled in here.
                Map<String, Object> tableParams = ((Map<String, Map>) result.get("viewParams")).get("table");
                if (tableParams == null) {
                    tableParams = new HashMap<>();
                    ((Map<String, Map>) result.get("viewParams")).put("table", tableParams);
                }
                if (tableParams.get("rightColumn") == null) {
                    tableParams.put("rightColumn", true);
                }
                if (tableParams.get("selectedColumns") == null) {
                    // Seven default columns are returned when the stored view has none; these
                    // defaults are added only to the response and are not saved.
                    tableParams.put("selectedColumns", new String[] {
                            ProcessSchema.Process.status, ProcessSchema.Process.name, AppSchema.App.owner,
                            "sliceRate", ProcessSchema.Process.pendingTime,
                            ProcessSchema.Process.runTime, ProcessSchema.Process.finishedTime});
                }
                // end defaults
                return Response.ok(result).build();
            } else {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
        } catch (Exception e) {
            LOG.error("error getting saved search", e);
            return Response.serverError().build();
        }
    }

    // Mutates the passed search, removing its team for non-owners, before converting it, so
    // callers must not reuse or save it afterwards.
    private Map<String, Object> handleSharingState(SavedSearch savedView, List<String> sharedWithTeamIds) {

        boolean isOwner = session.getUser().getId().equals(savedView.getCreatedById());

        if (!isOwner) { // hide team
            savedView.getSearchParams().remove("team");
        }

        ObjectMapper objectMapper = new ObjectMapper();
        // The access type is chosen by precedence: public access wins, then a non-empty team list,
        // then the shared flag, then ownership. For example, a shared search with teams [t1]
        // reports "team", and a non-shared search viewed by a non-owner reports "no access".
        Map<String, Object> objectAsMap = objectMapper.convertValue(savedView, Map.class);

        // resolve access type
        objectAsMap.put("accessType",
                savedView.getPublicAccess() != null && savedView.getPublicAccess() ? AccessType.PUBLIC :
                        (sharedWithTeamIds != null && !sharedWithTeamIds.isEmpty() ? AccessType.TEAM :
                                (savedView.getShared() ? AccessType.LINK :
                                        (isOwner ? AccessType.OWNER : "no access"))));

        // hide sharedWithTeams if not owner
        if (isOwner) {
            // Non-owners get no sharedWithTeams key at all, not an empty list.
            objectAsMap.put("sharedWithTeams", sharedWithTeamIds);
        }

        return objectAsMap;
    }

    // Null entries are pruned at every depth so they are absent from the JSON responses.
    private void removeNullProperties(SavedSearch savedView) {
        if (savedView.getSearchParams() != null) {
            removeNullEntriesFromMap(savedView.getSearchParams());
        }
        if (savedView.getViewParams() != null) {
            removeNullEntriesFromMap(savedView.getViewParams());
        }
    }

    // Collects the surviving entries into a holder and replaces the map's contents afterwards,
    // which avoids changing the map while iterating its key set. Nested maps are pruned in place.
    @SuppressWarnings("unchecked")
    private void removeNullEntriesFromMap(Map map) {
        Map holder = new HashMap();
        for (Object key : map.keySet()) {
            Object value = map.get(key);
            if (value != null) {
                if (value instanceof Map) {
                    removeNullEntriesFromMap((Map) value);
                }
                holder.put(key, value);
            }
        }
        // The map is rewritten only when something was dropped; for example, {a:1,b:null} has
        // holder size 1 against 2 and becomes {a:1}.
        if (holder.size() < map.size()) {
            map.clear();
            map.putAll(holder);
        }
    }

    // The ids come from the request body. An empty or missing list answers 204 without touching
    // the store.
    @DELETE
    @RequiresSession(SessionType.USER)
    public Response deleteSavedSearch(Map<String, Object> params) {
        if (params == null || params.isEmpty() || params.get("ids") == null) {
            return Response.noContent().build();
        }
        List<String> ids = (List<String>) params.get("ids");
        if (ids == null || ids.isEmpty()) {
            return Response.noContent().build();
        }
        try {
            User user = session.getUser();
            // Non-admins must pass a single access check covering the whole id list, so one
            // foreign id blocks deleting all of them.
            if (!user.getIsAdmin() && !manager.hasSavedSearchAccess(ids, user.getId())) {
                LOG.error("only owner may DELETE a saved search");
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            LOG.info("deleting saved search with ids {}", ids);
            manager.deleteSavedSearches(ids);
            // The entity index is refreshed after deleting, so a following list call sees the
            // removal.
            manager.refreshEntityIndex();
        } catch (Exception exception) {
            LOG.error("error deleting saved search with id(s) {}", ids, exception);
            return Response.serverError().build();
        }
        return Response.noContent().build();
    }

    // When count is 0, which is also the value when the parameter is absent, up to 10,000 searches
    // are loaded.
    @GET
    @RequiresSession(SessionType.USER)
    public Response getSavedSearches(
            @QueryParam("sort") String sortBy, @QueryParam("from") int from,
            @QueryParam("count") int count, @QueryParam("all") boolean all) {

        try {
            count = count == 0 ? 10_000 : count;

            Boolean ownerNameSortAsc = null;
            // A sort value is a direction character followed by a field. For ">createdByName",
            // substring(1) matches and ascending becomes true. Owner names are not stored on
            // searches, so this sort is done after loading and sortBy is cleared.
            if (StringUtils.isNotEmpty(sortBy) && CREATED_BY_NAME.equals(sortBy.substring(1))) { // sort by name
                ownerNameSortAsc = '>'== sortBy.charAt(0);
                sortBy = null;
            }

            List<SavedSearch> result = loadSavedSearches(session.getUser().getId(), sortBy, from, count, all);

            List<String> ssIds = new ArrayList<>(result.size());
            Set<String> createdByIds = new HashSet<>();
            for (SavedSearch search: result) {
                ssIds.add(search.getId());
                createdByIds.add(search.getCreatedById());
            }

            // Team lists for all loaded searches are fetched in one call, and owner names in one
            // more, instead of one lookup per search.
            Map<String, List<String>> teamIds = manager.getTeamIdsBySharedSavedSearchIds(
                    ssIds.toArray(new String[ssIds.size()]));

            Map<String, String> ownerNames = new HashMap<>();
            for (User user: manager.getUsers(new ArrayList<>(createdByIds))) {
                ownerNames.put(user.getId(), user.getName());
            }

            List<Map<String, Object>> resultMaps = new ArrayList<>();
            for (SavedSearch search : result) {
                removeNullProperties(search);
                // A search with no team entry gets an empty list, so an owner sees an empty
                // sharedWithTeams rather than null.
                Map<String, Object> searchAsMap = handleSharingState(search,
                        teamIds.get(search.getId()) == null ? Collections.EMPTY_LIST : teamIds.get(search.getId()));
                searchAsMap.put(CREATED_BY_NAME, ownerNames.get(search.getCreatedById()));
                resultMaps.add(searchAsMap);
            }

            if (ownerNameSortAsc != null) {   // now sort the result
                final boolean sortAscFinal = ownerNameSortAsc;
                Collections.sort(resultMaps,
                        new Comparator<Map<String, Object>>() {
                            @Override
                            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                                String on1 = (o1.get(CREATED_BY_NAME) != null) ?
                                        (String)o1.get(CREATED_BY_NAME) : "";
                                String on2 = (o2.get(CREATED_BY_NAME) != null) ?
                                        (String)o2.get(CREATED_BY_NAME) : "";
                                // A missing owner name compares as "" and so sorts first when
                                // ascending. A descending sort flips the sign of compareTo.
                                return  (sortAscFinal ? 1 : -1) * on1.compareTo(on2);
                            }
                        }
                );
            }

            return Response.ok(resultMaps).build();
        } catch (Exception exception) {
            LOG.error("error getting user {} saved searches", session.getUser().getName(), exception);
            return Response.serverError().build();
        }
    }

    // Splits a leading '<' (descending) or '>' (ascending) from sortBy. For example, "<name" gives
    // field "name", descending. A value without a prefix is passed as the field with ascending
    // false.
    private List<SavedSearch> loadSavedSearches(String userId, String sortBy, int from, int count, boolean all)
            throws IOException {

        boolean ascending = false;
        if (StringUtils.isNotBlank(sortBy)) {
            if (sortBy.charAt(0) == '<' || sortBy.charAt(0) == '>') {
                ascending = sortBy.charAt(0) == '>';
                // A bare ">" or "<" leaves no field, so the date sort below runs with the given
                // direction.
                sortBy = sortBy.length() == 1 ? null : sortBy.substring(1);
            }
        } else {
            // A blank or empty sortBy becomes null, which selects the date sort, newest first.
            sortBy = null;
        }
        List<SavedSearch> sSearches =  manager.getSavedSearches(userId, sortBy, ascending, from, count, all);

        // sort by last modified/created
        if (sortBy == null) {
            // Orders by last-modified time, falling back to creation time. Pairs where either date
            // is missing compare equal.
            Collections.sort(sSearches, new Comparator<SavedSearch>() {
                        @Override
                        public int compare(SavedSearch savedSearch, SavedSearch savedSearch2) {
                            Date ss1 = savedSearch.getLastModified() != null ? savedSearch.getLastModified() : savedSearch.getCreated();
                            Date ss2 = savedSearch2.getLastModified() != null ? savedSearch2.getLastModified() : savedSearch2.getCreated();
                            if (ss1 != null && ss2 != null) {
                                return ss1.compareTo(ss2);
                            }
                            return 0;
                        }
                    }
            );
            // Descending is produced by reversing the ascending sort, so with no sort parameter
            // the most recently changed search comes first.
            if (!ascending) {
                Collections.reverse(sSearches);
            }
        }
        return sSearches;
    }

    // Only the creator or an admin may update; a blank name gives 400. The stored search is
    // fetched before validation, so a lookup failure yields 500 before the name check.
    @SuppressWarnings("unchecked")
    @PUT
    @Path("/{id}")
    @RequiresSession(SessionType.USER)
    public Response update(@PathParam("id") String id, Map<String, Object> params) {
        try {
            SavedSearch orig = manager.getSavedSearch(id);
            String name = (String) params.get("name");
            String viewType = (String) params.get("viewType");
            if (StringUtils.isBlank((String) params.get("name"))) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            if (!orig.getCreatedById().equals(session.getUser().getId())
                    && !Boolean.TRUE.equals(session.getUser().getIsAdmin())) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            // The caller is passed as the modifier. Both param maps go through the same extraction
            // as on create, so team checks and the column check apply here too.
            SavedSearch upd = manager.updateSavedSearch(id, name,
                    extractSearchParams((Map<String, Object>) params.get("searchParams")), viewType,
                    session.getUser().getId(),
                    extractViewParams((Map<String, Map<String, Object>>) params.get("viewParams")));
            return Response.ok(upd).build();
        } catch (Exception exception) {
            LOG.warn("exception", exception);
            return Response.serverError().build();
        }
    }

    // Each id is copied on its own. Ids that are missing, not allowed or failing are collected in
    // "errors", and the response is 200 even if every copy fails.
    @SuppressWarnings("unchecked")
    @POST
    @Path("/copy")
    @RequiresSession(SessionType.USER)
    public Response copySearch(Map<String, Object> params) {
        if (params == null || params.isEmpty() || params.get("ids") == null) {
            return Response.noContent().build();
        }
        List<SavedSearch> copied = new ArrayList<>();List<String> failedEntries = new ArrayList<>();
        List<String> ids = (List<String>) params.get("ids");

        for (String id: ids) {
            try {
                SavedSearch orig = manager.getSavedSearch(id);
                if (orig.isEmpty()) {
                    failedEntries.add(id);
                    continue;
                }
                // A copy is allowed for the creator, for admins, or for any search marked shared.
                if (!orig.getCreatedById().equals(session.getUser().getId())
                        && !Boolean.TRUE.equals(session.getUser().getIsAdmin())
                        && !Boolean.TRUE.equals(orig.getShared())) {  // not my saved view, not admin and not shared
                    failedEntries.add(id);
                    continue;
                }

                // The copy belongs to the caller and gets a fresh id. Its name is the original
                // name plus " - copy".
                SavedSearch copySearch = SavedSearch.newSearch(orig.getName() + " - copy",
                        session.getUser().getId(), orig.getViewType());
                copySearch.getSearchParams().putAll(orig.getSearchParams());
                copySearch.getViewParams().putAll(orig.getViewParams());

                if (!orig.getCreatedById().equals(session.getUser().getId())
                        && !Boolean.TRUE.equals(session.getUser().getIsAdmin())) {  // not my saved view and not admin
                    // The team key is kept with a null value, so another user's team choice is not
                    // carried into the copy.
                    copySearch.getSearchParams().put("team", null);  // remove team
                }

                manager.create(copySearch);
                LOG.info("created saved search {} [{}]", copySearch.getName(), copySearch.getId());
                copied.add(copySearch);
            } catch (Exception e) {
                LOG.error("error creating saved search", e);
                failedEntries.add(id);
            }
        }

        Map<String, Object> result = new HashMap<>();
        result.put("result", copied);
        result.put("errors", failedEntries);
        return Response.ok(result).build();
    }

    // Sets the access level of several searches, which only their creators or admins may change.
    // Per-id failures are returned under "errors" with status 200.
    @POST
    @Path("/share")
    @RequiresSession(SessionType.USER)
    public Response shareSearch(Map<String, Object> params) {
        if (params == null || params.isEmpty() || params.get("ids") == null) {
            return Response.noContent().build();
        }
        String accessType = (String) params.get("accessType");
        // The accessType value must be exactly one of the four AccessType strings.
        if (StringUtils.isBlank(accessType) || !AccessType.isAccessType(accessType)) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        final List<String> failedEntries = new ArrayList<>();
        final List<String> viewIds = (List<String>) params.get("ids");
        Map<String, List<String>> sharedWithTeamIdsByViewIds;

        try {
            // The current team assignments are read once before the loop, and the loop compares
            // each view against this snapshot.
            sharedWithTeamIdsByViewIds =
                    manager.getTeamIdsBySharedSavedSearchIds(viewIds.toArray(new String[viewIds.size()]));
        } catch (Exception e) {
            LOG.error("(un)sharing view: error resolving teams", e);
            return Response.serverError().build();
        }

        for (String viewId : viewIds) {
            try {
                SavedSearch orig = manager.getSavedSearch(viewId);
                if (SavedSearch.EMPTY.equals(orig) || !(orig.getCreatedById().equals(session.getUser().getId())
                        || Boolean.TRUE.equals(session.getUser().getIsAdmin()))) {
                    failedEntries.add(viewId);
                    continue;
                }

                // Rebuilds the search with the caller as modifier and the current time.
                // publicAccess is true only for "public", and shared is true for every type except
                // "owner", so "link" and "team" both count as shared.
                SavedSearch updSearch = new SavedSearch(orig.getId(), orig.getName(), orig.getSearchParams(),
                        orig.getCreatedById(), orig.getCreated(),
                        new Date(), session.getUser().getId(), null,
                        orig.getViewType(), orig.getViewParams(),
                        "public".equals(accessType), !"owner".equals(accessType));
                // add default team for all if team not set yet
                if (updSearch.getSearchParams().get("team") == null ||
                        StringUtils.isBlank(String.valueOf(updSearch.getSearchParams().get("team")))) {
                    // A search with no team, or a blank one, gets the users team id, so after
                    // sharing it always has a team.
                    updSearch.getSearchParams().put("team", Team.makeUsersTeam().getId());
                }
                manager.updateSavedSearch(updSearch);

                // For team sharing, the listed teams are shared and any previously shared team not
                // in the new list is unshared. For example, old [a,b] and new [b,c] shares [b,c]
                // and unshares [a]. An empty new list unshares every old team.
                if (AccessType.TEAM.equals(accessType) && params.get("teamIds") != null) {
                    List<String> teamIds = (List<String>) params.get("teamIds");
                    if (teamIds != null) {
                        List<String> sharedWithTeamIds = sharedWithTeamIdsByViewIds.get(viewId) != null
                                ? sharedWithTeamIdsByViewIds.get(viewId) : new ArrayList<String>();

                        if (teamIds.size() > 0) {
                            manager.shareViewWithTeams(viewId, teamIds);
                        }
                        // removeAll changes the list taken from the snapshot map, which is not
                        // read again for this view.
                        sharedWithTeamIds.removeAll(teamIds);
                        if (! sharedWithTeamIds.isEmpty()) {
                            manager.unshareViewWithTeams(viewId, sharedWithTeamIds);
                        }
                    }
                } else {
                    // Any type other than team, or team without teamIds, removes every existing
                    // team share for the view.
                    List<String> sharedWithTeamIds = sharedWithTeamIdsByViewIds.get(viewId);
                    if (sharedWithTeamIds != null && !sharedWithTeamIds.isEmpty()) {
                        manager.unshareViewWithTeams(viewId, sharedWithTeamIds);
                    }
                }
            } catch (Exception e) {
                LOG.error("error sharing view", e);
                failedEntries.add(viewId);
            }
        }

        try {
            // One index refresh covers all updated views. A failure here is only logged and does
            // not change the response.
            manager.refreshEntityIndex();
        } catch (Exception e) {
            LOG.error("error sharing view", e);
        }

        Map<String, Object> result = new HashMap<>();
        result.put("errors", failedEntries);
        return Response.ok(result).build();
    }
}
