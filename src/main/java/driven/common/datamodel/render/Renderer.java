package driven.common.datamodel.render;

import driven.DrivenException;
import driven.common.cascading.Status;
import driven.common.datamodel.scope.StatusInterval;
import driven.common.datamodel.scope.StatusTime;
import driven.common.es.ESUtil;
import driven.common.es.client.core.ESScopeClient;
import driven.common.es.client.entity.BindingClient;
import driven.common.es.client.entity.EntityManager;
import driven.common.es.client.entity.TeamClient;
import driven.common.es.query.QueryUtils;
import driven.common.es.query.scope.ScopeQueryParameters;
import driven.common.es.query.search.SearchQueryParser;
import driven.common.es.response.query.QueryResult;
import driven.common.search.builder.MultiMapBuilder;
import driven.common.util.DebugFlags;
import driven.common.util.MultivaluedHashMap;
import driven.common.util.logging.DrivenLogger;
import driven.management.entity.Binding;
import driven.management.entity.SavedSearch;
import driven.management.entity.Team;
import driven.management.entity.UserBuilder;
import driven.management.meta.ProcessType;
import driven.management.meta.ScopeTerms;
import driven.management.schema.AppSchema;
import driven.management.schema.ChildSchema;
import driven.management.schema.EdgeSchema;
import driven.management.schema.ElementGraphSchema;
import driven.management.schema.FlowSchema;
import driven.management.schema.ProcessSchema;
import driven.management.schema.StepSchema;
import driven.management.schema.TapSchema;
import driven.management.scope.StepMeta;
import driven.search.parser.ParseResult;
import driven.search.parser.QueryParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;
import org.elasticsearch.action.admin.cluster.state.ClusterStateRequest;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.cluster.metadata.IndexMetaData;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.cluster.metadata.MetaData;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.RangeFilterBuilder;
import org.elasticsearch.index.query.TermFilterBuilder;
import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.TermsBuilder;

/**
 * Various utilities to turn elasticsearch driven.common.search results into proper objects for front-end
 *
 */
public abstract class Renderer {

  public static final String PARAM_NAME_FROM = "from";
  public static final String PARAM_NAME_LIMIT = "limit";

  public static final String RESPONSE_ELEMENT_RESULT = "result";

  static final String APP_PREFIX = "app.";
  static final String FLOW_PREFIX = "flow.";
  static final String FLOWS_PREFIX = "flows.";
  static final String STEPS_PREFIX = "steps.";
  static final String SLICES_PREFIX = "slices.";
  protected final int TRUNCATE_PROPERTY_LENGTH = 150;
  protected DebugFlags debugFlags = DebugFlags.DEFAULT;
  protected final RenderContext context;
  protected final FailureRenderer failureRenderer;
  final MultivaluedMap<String, String> params;

  public static final String RESOLVED_LAST_UPDATE_TIME_PROPERTY = "resolvedLastUpdateTime";
  private static final String PRESENT_POSTFIX = "_present";
  private static final String MISSING_POSTFIX = "_missing";
  public static final String COUNT_ACTIVE = "countActive";
  public static final String COUNT_FAILED = "countFailed";

  /**
   * Constructor
   *
   * @param context     RenderContext
   * @param params      MultivaluedMap&lt;String, String&gt;
   * @param debugFlags  DebugFlags
   */
  protected Renderer(RenderContext context, MultivaluedMap<String, String> params, DebugFlags debugFlags) {
    this.context = context;
    this.params = params;
    if (debugFlags != null) {
      this.debugFlags = debugFlags;
    }

    // The failure renderer gets the resolved flags, which are DEFAULT when null is passed.
    failureRenderer = new FailureRenderer(this.debugFlags);

  }

  /**
   * Constructor
   *
   * @param context     RenderContext
   * @param params      MultivaluedMap&lt;String, String&gt;
   */
  protected Renderer(RenderContext context, MultivaluedMap<String, String> params) {
    this(context, params, null);
  }

  /**
   * Checks whether an app is visible to a user, based on the teams the app is bound to and their visibility settings.
   */
  public static boolean isAppVisibleToUser(String appId, boolean appAccessControlled, boolean defaultAppVisibility, Collection<String> userTeamIDs, Boolean isAdmin, ESScopeClient client) {
    // Admins and apps without access control are always visible, and no lookup is done for them.
    if (!Boolean.TRUE.equals(isAdmin) && appAccessControlled) {
      try {
        BindingClient bindingClient = new BindingClient(client.getESClientProvider());
        TeamClient teamClient = new TeamClient(client.getESClientProvider());

        Set<String> appTeamIDs = new HashSet<>();
        for (Binding teamRef : bindingClient.teamsForAppIds(Collections.singleton(appId), null)) {
          appTeamIDs.add(teamRef.getEntityId());
        }


        //set intersection
        Set<String> appTeamIDsCopy = new HashSet<>(appTeamIDs);
        // removeAll returns true when at least one app team is also one of the user's teams,
        // meaning the two sets intersect. The copy keeps appTeamIDs whole for the team lookup
        // below.
        if (appTeamIDsCopy.removeAll(userTeamIDs)) {
          return true;
        }

        List<Team> appTeams = teamClient.get(new ArrayList<>(appTeamIDs));
        for (Team appTeam : appTeams) {
          // One team with visibility switched off hides the app, even when other teams show it. A
          // null setting is treated as the global default. An app with no team bindings gets past
          // this loop and is visible.
          if (Boolean.FALSE.equals(appTeam.getAppVisibility()) || appTeam.getAppVisibility() == null && !defaultAppVisibility) {
            return false;
          }
        }

        return true;

      } catch (IOException ioe) {
        DrivenLogger.LOG.error("Error resolving team bindings for appId: " + appId, new Object[0]);
        throw new RuntimeException(ioe);
      }
    }
    return true;
  }

  /**
   * Builds the list of team entries (all, user's and each visible team) for the team filter.
   */
  protected List<Map<String, Object>> makeResultTeamsList(ESScopeClient client, List<Team> selectedTeams) {
    List<Map<String, Object>> teamsList = new ArrayList<>();

    BindingClient bindings = new BindingClient(client.getESClientProvider());
    // counts maps each of the user's team IDs to its number of bound apps. sum is the total across
    // those teams, so an app bound to two of the user's teams is counted twice.
    Map<String, Number> counts = ESUtil.stringTermToMap(bindings.teamAppCounts(context.getUserTeamIds()));
    long sum = 0L;
    for (Number number : counts.values()) {
      sum += number.longValue();
    }

    Map<String, Object> teamMap = new HashMap<>();
    if (this.context.isListAllAppsPossible() || this.context.getUser().getIsAdmin()) {
      Team all = Team.makeAllTeam();
      boolean allSelected = selectedTeams.contains(all);
      teamMap.put("name", all.getName());
      teamMap.put("id", all.getId());
      teamMap.put("leaderId", all.getLeaderId());
      teamMap.put("selected", allSelected);
      boolean apps = sum > 0L;
      if (!apps) {
        // If the user's own teams have no apps, the "all" entry still reports apps when any
        // binding exists at all.
        apps = bindings.count() > 0L; // fall back to the total binding count
      }
      teamMap.put("hasApps", apps);
      teamsList.add(teamMap);
    }

    teamMap = new HashMap<>();
    Team mine = Team.makeUsersTeam();
    boolean usersSelected = selectedTeams.contains(mine);
    teamMap.put("name", mine.getName());
    teamMap.put("id", mine.getId());
    teamMap.put("leaderId", mine.getLeaderId());
    teamMap.put("selected", usersSelected);

    teamMap.put("hasApps", sum > 0);
    teamMap.put("numApps", sum);

    teamsList.add(teamMap);

    Collection<Team> teams = this.context.getUserTeams();
    for (Team currentTeam : teams) {
      if (!currentTeam.isEmpty() && !Boolean.TRUE.equals(currentTeam.getDeleted())) {
        Map<String, Object> team = new HashMap<>();
        team.put("name", currentTeam.getName());
        team.put("id", currentTeam.getId());
        team.put("leaderId", currentTeam.getLeaderId());
        team.put("selected", selectedTeams.contains(currentTeam));
        // App counts are only filled in for teams the user belongs to. Other visible teams carry
        // no hasApps or numApps entries.
        if (this.context.getUserTeamIds().contains(currentTeam.getId())) {
          team.put("hasApps", counts.containsKey(currentTeam.getId()) && counts.get(currentTeam.getId()).intValue() > 0);
          team.put("numApps", counts.containsKey(currentTeam.getId()) ? counts.get(currentTeam.getId()).intValue() : 0);
        }
        team.put("appVisibility", currentTeam.getAppVisibility());
        teamsList.add(team);
      }
    }
    return teamsList;
  }

  protected static void finalizeListQuery(String resultName, QueryResult queryResult, Map<String, Object> finalResults) {
    finalizeListQuery(resultName, queryResult, finalResults, new HashSet<String>());
  }

  protected static void addEmptyListResult(String resultName, Map<String, Object> finalResults) {
    finalizeListQuery(resultName, new QueryResult(), finalResults, new HashSet<String>());
  }

  protected static void finalizeListQuery(String resultName, QueryResult queryResult, Map<String, Object> finalResults, Set<String> pruneAttributes) {
    finalizeListQuery(resultName, queryResult, finalResults, pruneAttributes, new HashSet<String>());
  }

  /**
   * Puts the total and the flattened result list of the query under resultName.
   */
  protected static void finalizeListQuery(String resultName, QueryResult queryResult, Map<String, Object> finalResults, Set<String> pruneAttributes, Set<String> dontFlattenAttributes) {
    Map<String, Object> listResults = new HashMap<>();
    listResults.put("total", queryResult.getTotalSize());
    listResults.put(RESPONSE_ELEMENT_RESULT, queryResult.getResultOrderedFlat(pruneAttributes, dontFlattenAttributes).values());
    finalResults.put(resultName, listResults);
  }

  protected Map<String, Object> finalizeObjectQuery(String resultName, QueryResult queryResult, Map<String, Object> finalResults, Set<String> pruneAttributes) {
    return finalizeObjectQuery(resultName, queryResult, finalResults, pruneAttributes, new HashSet<String>());
  }

  /**
   * Puts the first flattened result of the query (or null) under resultName and returns it.
   */
  protected Map<String, Object> finalizeObjectQuery(String resultName, QueryResult queryResult, Map<String, Object> finalResults, Set<String> pruneAttributes, Set<String> dontFlattenAttributes) {
    Map<String, Map<String, Object>> nested = queryResult.getResultOrderedFlat(pruneAttributes, dontFlattenAttributes);
    Map<String, Object> object = null;
    if (nested.values().iterator().hasNext()) {
      object = nested.values().iterator().next();
    }
    finalResults.put(resultName, object);
    return object;
  }

  protected void addAdditionalQueryFields(MultivaluedMap<String, String> params, List<String> additionalFields) {
    // Add additional fields to the requested (or default) result fields
    Set<String> newFieldSet = new LinkedHashSet<>();
    if (params.containsKey("fields")) {
      List<String> fieldList = params.get("fields");
      // The existing field list is removed and put back below with the extra fields added. Order
      // is kept and duplicates are dropped.
      params.remove("fields");
      newFieldSet.addAll(fieldList);
    } else {
      newFieldSet.addAll(Arrays.asList(ScopeTerms.DEFAULT_RESULT_FIELDS));
    }
    newFieldSet.addAll(additionalFields);
    params.put("fields", new ArrayList<>(newFieldSet));
  }

  /**
   * Executes a renderer
   *
   * @param client  ESScopeClient
   * @return  Map&lt;String, Object&gt;
   */
  public Map<String, Object> execute(ESScopeClient client) {
    Map<String, Object> result = doExecute(client);
    RendererPostProcessor processor = new RendererPostProcessor(client.getESClientProvider(), this.context);
    processor.process(result);
    return result;
  }

  /**
   * Returns result execution as a hash map, used by specific subclasses
   *
   * @param client  ESScopeClient
   * @return  Map&lt;String, Object&gt;
   */
  protected abstract Map<String, Object> doExecute(ESScopeClient client);

  /**
   * Truncates long string properties to TRUNCATE_PROPERTY_LENGTH characters
   *
   * @param prop  String
   * @return  String
   */
  protected String truncateStringProperty(String prop) {
    // Null and short values are returned unchanged. Longer ones are cut to the first 150 chars.
    return (prop != null) && (prop.length() > TRUNCATE_PROPERTY_LENGTH) ? prop.substring(0, TRUNCATE_PROPERTY_LENGTH) : prop;
  }

  /**
   * Get the Elasticsearch mapping for the given process type.
   */
  protected Map<String, Object> getMapping(String type, ESScopeClient client) throws IOException {
    ClusterStateRequest clusterStateRequest = new ClusterStateRequest();
    clusterStateRequest.indices(client.indexAlias());
    ClusterStateResponse clusterStateResponse = client.getClient().admin().cluster().state(clusterStateRequest).actionGet();
    MetaData metaData = clusterStateResponse.getState().metaData();

    // The first index in the alias that has a mapping for this type wins. An empty map means none
    // was found.
    for (IndexMetaData indexMetaData : metaData) {
      MappingMetaData mappingMetaData = indexMetaData.getMappings().get(type);
      if (mappingMetaData != null) {
        return mappingMetaData.getSourceAsMap();
      }
    }

    //no mappings found...
    return new HashMap<>();
  }

  private static List<String> resolveTeamIDs(MultivaluedMap<String, String> params, String currentUserId, Map<String, Team> referencedTeams, ESScopeClient client) {
    List<String> teamIds = new ArrayList<>();
    if (params.containsKey("searchId")) {
      try {
        //Find the team of the search
        EntityManager manager = new EntityManager(client.getESClientProvider());
        SavedSearch ss = manager.getSavedSearch(params.getFirst("searchId"));
        String ssTeams = (String) ss.getSearchParams().get("team");
        if (StringUtils.isNotBlank(ssTeams)) {
          teamIds.addAll(Arrays.asList(StringUtils.split(ssTeams, ',')));
        }
        // When someone else's saved search uses the personal-team ID, that ID is swapped for the
        // creator's teams, not the current user's. Only the first personal-team ID is replaced;
        // the loop breaks right after changing the list, which also avoids iterating over a list
        // that was just modified.
        if (!ss.getCreatedById().equals(currentUserId)) {
          //Search is not created by current user
          //Check if team is U
          for (String teamId : teamIds) {
            if (Team.isUsersTeamId(teamId)) {
              //If yes then make it owners personal team
              List<Team> searchOwnerTeams = manager.getTeamsForUser(UserBuilder.builder()
                      .withId(ss.getCreatedById()).build());

              for (Team team : searchOwnerTeams) {
                teamIds.add(team.getId());
                // The loaded owner teams are handed back to the caller so it can check their
                // discoverability without reloading them.
                if (referencedTeams != null) {
                  referencedTeams.put(team.getId(), team);
                }
              }
              teamIds.removeAll(Collections.singletonList(teamId));
              //remove the personal team id from teamIds
              break;
            }
          }
        }
      } catch (IOException io) {
        DrivenLogger.LOG.error("Error resolving teams based on SavedSearch", io);
        throw new DrivenException(io);
      }
    } else if (params.containsKey("teamId") && StringUtils.isNotBlank(params.getFirst("teamId"))) {
      // A single teamId value can hold a comma-separated list. When the parameter is repeated,
      // each value is taken whole.
      teamIds.addAll(params.get("teamId").size() == 1 ? Arrays.asList(StringUtils.split(params.getFirst("teamId"), ',')) : params.get("teamId"));
    }

    // An empty selection falls back to the user's personal team, so the list this returns is never
    // empty.
    if (teamIds.isEmpty()) {
      teamIds.add(Team.makeUsersTeam().getId());
    }
    return teamIds;
  }

  /**
   * Resolves the selected teams into the entities to filter on and fills the team filter list.
   *
   * @return false if nothing would be visible with the current selection
   */
  public boolean processTeamSelection(ESScopeClient client, List<String> entities, List<String> excludeEntities, List<Map<String, Object>> resultFilterTeams) {

    if (this.context.isListAllAppsPossible() || !this.context.getUserTeamIds().isEmpty() || this.context.getUser().getIsAdmin()) {

      Map<String, Team> referencedTeams = new HashMap<>();
      List<String> teamIds = resolveTeamIDs(this.params, this.context.getUser().getId(), referencedTeams, client);

      if (teamIds.isEmpty()) {
        //should never happen
        return false;
      }


      List<Team> selectedTeams = new ArrayList<>();
      List<String> notUserTeamIds = new ArrayList<>();

      for (String teamId : teamIds) {
        // The "all" selection takes priority over every other team ID. Any entities gathered so
        // far are thrown away and the method returns at once. Admins keep the list empty, which
        // means no team restriction.
        if (Team.isAllTeamId(teamId)) {
          entities.clear();
          if (!this.context.getUser().getIsAdmin()) {
            boolean accessResolved = resolveEntitiesForListAll(client, entities, excludeEntities, this.context.getUserTeamIds(), this.context.getAppsDiscoverabilityDefault(), this.context.isAppsDiscoverabilityTeamConfigEnabled());

            if (!accessResolved) {
              return false;
            }
          }

          selectedTeams.clear();
          selectedTeams.add(Team.makeAllTeam());
          resultFilterTeams.addAll(this.makeResultTeamsList(client, selectedTeams));
          return true;
        } else if (Team.isUsersTeamId(teamId)) {
          entities.clear();
          entities.addAll(this.context.getUserTeamIds());
          selectedTeams.clear();
          selectedTeams.add(Team.makeUsersTeam());
          break;
        } else if (this.context.hasTeam(teamId) || this.context.getUser().getIsAdmin()) {
          entities.add(teamId);
          if (this.context.hasTeam(teamId)) {
            selectedTeams.add(this.context.getTeam(teamId));
          }

        } else {
          notUserTeamIds.add(teamId);
        }
      }
      if (!notUserTeamIds.isEmpty()) {
        List<Team> notUserTeams = new ArrayList<>();
        // After this, referencedTeams holds only the non-member teams that resolveTeamIDs has
        // already loaded. Only the rest are fetched from the store.
        referencedTeams.keySet().retainAll(notUserTeamIds);
        notUserTeams.addAll(referencedTeams.values());

        notUserTeamIds.removeAll(referencedTeams.keySet());
        if (!notUserTeamIds.isEmpty()) {
          //Load the teams not belonging to the user to check if they are discoverable
          TeamClient teamClient = new TeamClient(client.getESClientProvider());

          try {
            notUserTeams.addAll(teamClient.get(notUserTeamIds));
          } catch (IOException io) {
            DrivenLogger.LOG.error("Error resolving teams", io);
            throw new DrivenException(io);
          }
        }
        // A non-member team is added only when it is discoverable. If none are, entities may stay
        // empty and the method returns false.
        for (Team notUserTeam : notUserTeams) {
          if (isDiscoverableTeam(notUserTeam.getAppDiscoverability(), this.context.getAppsDiscoverabilityDefault(), this.context.isAppsDiscoverabilityTeamConfigEnabled())) {
            entities.add(notUserTeam.getId());
          }
        }
      }

      if (entities.isEmpty()) { // No visible teams to filter on
        return false;
      }

      resultFilterTeams.addAll(this.makeResultTeamsList(client, selectedTeams));
      return true;
    }

    // Without visible teams, everything would be invisible
    return false;
  }

  /**
   * Fills the entities to include or exclude when listing all apps, depending on team discoverability.
   *
   * @return false if no team would be visible
   */
  protected static boolean resolveEntitiesForListAll(ESScopeClient client, List<String> entities, List<String> excludeEntities, Collection<String> userTeamIds, boolean defaultDiscoverability, boolean isConfigurable) {
    entities.clear();
    excludeEntities.clear();

    // When discoverability is not configurable per team, a default of true leaves both lists
    // empty, meaning no restriction. A default of false limits the result to the user's own teams.
    if (!isConfigurable) {
      if (!defaultDiscoverability) {
        if (userTeamIds.isEmpty()) {
          return false;
        }
        entities.addAll(userTeamIds);
      }
    } else {
      TeamClient teamClient = new TeamClient(client.getESClientProvider());
      if (defaultDiscoverability) {
        // With the default set to visible, only teams that opted out are excluded, and the user's
        // own teams are never excluded.
        Set<String> optedOutTeamIds = teamClient.getIdsForDiscoverability(Boolean.FALSE);
        optedOutTeamIds.removeAll(userTeamIds);
        excludeEntities.addAll(optedOutTeamIds);
      } else {
        // With the default set to hidden, only teams that opted in plus the user's own teams are
        // included. If that set is empty, nothing is visible.
        Set<String> optedInTeamIds = teamClient.getIdsForDiscoverability(Boolean.TRUE);
        optedInTeamIds.addAll(userTeamIds);
        entities.addAll(optedInTeamIds);
        if (entities.isEmpty()) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Checks whether a team's apps are discoverable, given the team setting and the global default.
   */
  protected static boolean isDiscoverableTeam(Boolean teamDiscoverabilty, boolean defaultValue, boolean isConfigurable) {
    // Truth table: if not configurable, the result is the default. If configurable, TRUE gives
    // true, null gives the default, and FALSE gives false.
    return (defaultValue && !isConfigurable) || (isConfigurable && (Boolean.TRUE.equals(teamDiscoverabilty) || (teamDiscoverabilty == null && defaultValue)));
  }

  /**
   * Looks up and resolves teams an app is bound to and assembles their external links as a list.
   *
   * @param appId String the app ID to get external links for.
   * @param teams Collection of teams to match appId-team ref IDs against.
   * @param client ESScopeClient to perform lookups if necessary.
   * @return List of external links for that app.
   */
  protected List<Map<String, String>> getExternalLinksForApp(String appId, Collection<Team> teams, ESScopeClient client) {
    List<Map<String, String>> result = new ArrayList<>();

    BindingClient bindingClient = new BindingClient(client.getESClientProvider());
    try {
      List<Binding> teamBindings = bindingClient.teamsForAppIds(Collections.singletonList(appId), this.context.getUserTeamIds());
      for (Binding teamRef : teamBindings) {
        for (Team team : teams) {
          if (teamRef.getEntityId().equals(team.getId())) {
            if (team.getExternalLinks() != null) {
              for (Map<String, String> linkEntry : team.getExternalLinks()) {
                // This writes the team name into the team's own link maps, so the Team objects in
                // the caller's collection are changed as well.
                linkEntry.put("teamName", team.getName()); //Copy the team name to each link
                result.add(linkEntry);
              }
            }
            // Team IDs are unique, so the search stops at the first match for each binding.
            break;
          }
        }
      }
    } catch (IOException exception) {
      DrivenLogger.LOG.error("Error resolving teams for apps, skipping.", exception);
    }

    return result;
  }

  /**
   * Looks up team ID and name for all appsIds
   * Result is a map from appId to list of teams which bound app to them
   *
   *
   * @param appsIds A list of app IDs to get teams for.
   * @param userTeamList All teams that are currently visible.
   * @param client it's the client to reach ES.
   * @return MultivaluedHashMap list of teams that bound to the apps
   */
  protected MultivaluedHashMap<String, Map<String, Object>> getTeamsByAppIDs(Set<String> appsIds, List<Map<String, Object>> userTeamList, ESScopeClient client) {
    BindingClient bindingClient = new BindingClient(client.getESClientProvider());
    TeamClient teamClient = new TeamClient(client.getESClientProvider());
    MultivaluedHashMap<String, Map<String, Object>> result = new MultivaluedHashMap<>();
    MultivaluedHashMap<String, String> dedupMap = new MultivaluedHashMap<>();
    Map<String, Map<String, Object>> teamsById = new HashMap<>();
    for (Map<String, Object> team : userTeamList) {
      teamsById.put((String) team.get(ProcessSchema.Process.id), team);
    }
    try {
      int limit = 1000; // Split requests by 1000 apps
      int count = 0;
      List<String> appIdsList = new ArrayList<>(appsIds);
      do {
        // Each page is a view onto appIdsList covering at most 1000 IDs. With 2500 apps the pages
        // are [0,1000), [1000,2000) and [2000,2500), and the loop stops once count reaches 3000.
        // Because this is a do-while, one call is still made when appsIds is empty, using an empty
        // page.
        List<String> pageIds = appIdsList.subList(count, Math.min(count + limit, appsIds.size())); // Page of apps
        count += limit;
        List<Binding> teamBindings = bindingClient.teamsForAppIds(pageIds, null);
        for (Binding teamRef : teamBindings) {
          // One app can come back bound to the same team more than once, across pages or within a
          // single response. dedupMap keeps only the first binding for each app/team pair, so each
          // team appears in an app's list only once.
          if (dedupMap.get(teamRef.getAppId()) != null && dedupMap.get(teamRef.getAppId()).contains(teamRef.getEntityId())) {
            continue;  // skip duplicates
          }
          // Teams outside userTeamList are fetched one at a time and cached in teamsById. Later
          // bindings to the same team then make no further request. A deleted team is cached with
          // a null name.
          if (teamsById.get(teamRef.getEntityId()) == null) {
            Team t = teamClient.get(teamRef.getEntityId());
            Map<String, Object> team = new HashMap<>();
            team.put("name", Boolean.TRUE.equals(t.getDeleted()) ? null : t.getName());
            team.put("id", t.getId());
            team.put("appVisibility", t.getAppVisibility());
            teamsById.put(teamRef.getEntityId(), team);
          }

          Map<String, Object> teamEntry = new HashMap<>();
          teamEntry.put("name", teamsById.get(teamRef.getEntityId()).get(ProcessSchema.Process.name));
          teamEntry.put("leaderId", teamsById.get(teamRef.getEntityId()).get("leaderId"));
          teamEntry.put("id", teamRef.getEntityId());
          // A missing or null appVisibility is reported as false here. That differs from
          // isAppVisibleToUser, where null falls back to the default.
          teamEntry.put("appVisibility", Boolean.TRUE.equals(teamsById.get(teamRef.getEntityId()).get("appVisibility")));

          result.add(teamRef.getAppId(), teamEntry);
          dedupMap.add(teamRef.getAppId(), teamRef.getEntityId());
        }
      } while (count < appsIds.size());
    } catch (IOException exception) {
      // An IOException ends the paging early. Any teams already collected are still returned, so
      // the result can be partial.
      DrivenLogger.LOG.error("Error resolving teams for apps, skipping.", exception);
    }

    return result;
  }

  /**
   * Checks if the query only searches over the default set of fields with no field specifiers.
   * Used to determine if this is a simple query that might search over  processID
   *
   * @param parsedQuery  The lucene Query to check
   * @return True if this is a generic query over the default fields, false otherwise
   */
  protected static boolean checkIsDefaultOnlyQuery(Query parsedQuery, Set<String> queryFields) {
    // This is a default-only query when it has exactly one SHOULD clause per default text field,
    // and the fields it extracts are exactly those default fields.
    return (QueryUtils.getCountQueryClauses(parsedQuery) == QueryUtils.DEFAULT_TEXT_SEARCH_FIELDS.length) &&
            QueryUtils.checkQueryShouldOnly(parsedQuery) &&
            (queryFields.size() == QueryUtils.DEFAULT_TEXT_SEARCH_FIELDS.length) &&
            queryFields.containsAll(Arrays.asList(QueryUtils.DEFAULT_TEXT_SEARCH_FIELDS));
  }

  /**
   * Check if the query is single field
   * @param parsedQuery  The lucene query
   * @param queryFields The field names extracted
   * @return
   */
  protected static boolean checkIsSingleFieldOnlyQuery(Query parsedQuery,
                                                       Set<String> queryFields) {
    return (QueryUtils.getCountQueryClauses(parsedQuery) == 1) &&
            (queryFields.size() == 1);
  }

  /**
   * Takes the app text search parameters and translates them to flow-level text search parameters.
   *
   * @param baseType: The base type (step/slice).  If level is reported above this, an or-levels flow-level search will be performed.
   * @param params - MultivaluedMap&lt;String, String&gt;
   * @return  An error message pair if there was a problem with executing this search.  null is returned if there was no error.
   */
  protected static String[] handleAppTextSearch(ProcessType baseType, MultivaluedMap<String, String> params) {
    // For flows the flow-level keys have no prefix. For steps and slices they are prefixed with
    // "flow.".
    String flowLevelPrefix = ProcessType.flow.equals(baseType) ? "" : "flow.";

    String statementSearchKey = "statement";
    if (params.containsKey(statementSearchKey)) {
      String statementSearchValue = params.getFirst(statementSearchKey);
      params.remove(statementSearchKey);
      params.add(flowLevelPrefix + "text-search", "flowDescriptor.statements:(" + statementSearchValue + ")");
    }
    String filenameSearchKey = "filename";
    if (params.containsKey(filenameSearchKey)) {
      String filenameSearchValue = params.getFirst(filenameSearchKey);
      params.remove(filenameSearchKey);
      filenameSearchValue = QueryUtils.escape(filenameSearchValue, '*', '\\');
      //Add wild card characters
      filenameSearchValue = (filenameSearchValue.startsWith("*") ? "" : "*") + filenameSearchValue +
              ((filenameSearchValue.endsWith("*") && !filenameSearchValue.endsWith("\\*")) ? "" : "*");
      params.add(flowLevelPrefix + "text-search", "sinks.name:(" + filenameSearchValue + ")");
      params.add(flowLevelPrefix + "text-search", "sinks.uri:(" + filenameSearchValue + ")");
      params.add(flowLevelPrefix + "text-search", "sources.name:(" + filenameSearchValue + ")");
      params.add(flowLevelPrefix + "text-search", "sources.uri:(" + filenameSearchValue + ")");
      params.add(flowLevelPrefix + "text-search", "graph.vertices.name:(" + filenameSearchValue + ")");
      params.add(flowLevelPrefix + "text-search", "graph.vertices.uri:(" + filenameSearchValue + ")");
      params.add(flowLevelPrefix + "text-search", "traps.name:(" + filenameSearchValue + ")");
      params.add(flowLevelPrefix + "text-search", "traps.uri:(" + filenameSearchValue + ")");
    }

    String tapFieldSearchKey = "tapField";
    if (params.containsKey(tapFieldSearchKey)) {
      String tapFieldSearchValue = params.getFirst(tapFieldSearchKey);
      params.remove(tapFieldSearchKey);
      tapFieldSearchValue = QueryUtils.escape(tapFieldSearchValue, '*', '\\');
      params.add(flowLevelPrefix + "text-search", "sinks.scheme.sinkFields.names:" + tapFieldSearchValue + "");
      params.add(flowLevelPrefix + "text-search", "sinks.scheme.sourceFields.names:" + tapFieldSearchValue + "");
      params.add(flowLevelPrefix + "text-search", "sources.scheme.sinkFields.names:" + tapFieldSearchValue + "");
      params.add(flowLevelPrefix + "text-search", "sources.scheme.sourceFields.names:" + tapFieldSearchValue + "");
    }

    if (params.containsKey(AppSchema.App.command)) {
      String clArgsSearchValue = params.getFirst(AppSchema.App.command);
      params.remove(AppSchema.App.command);
      clArgsSearchValue = QueryUtils.escape(clArgsSearchValue, '*', '\\');
      // The space is escaped before wildcards are added, so "foo goo" becomes "*foo\ goo*" and is
      // matched as a single term.
      clArgsSearchValue = clArgsSearchValue.replace(" ", "\\ ");  // Stop ES from searching on multiple arguments (like foo and goo)
      clArgsSearchValue = (clArgsSearchValue.startsWith("*") ? "" : "*") + clArgsSearchValue + ((clArgsSearchValue.endsWith("*") && !clArgsSearchValue.endsWith("\\*")) ? "" : "*"); //Add wild card characters
      params.add("text-search", "command:(" + clArgsSearchValue + ")");
    }

    if (params.containsKey(StepSchema.Step.processID)) {
      String processIDValue = params.getFirst(StepSchema.Step.processID);
      // The check for '*' happens before the parameter is removed, so on error the params still
      // hold processID.
      if (processIDValue.contains("*")) {
        return new String[] {"Wildcard search is not supported on processID field.", "There was a parse or validation error in the query string."};
      }
      params.remove(StepSchema.Step.processID);
      params.add("step.text-search", "processID:" + processIDValue);
      params.add("slice.text-search", "processID:" + processIDValue);
      params.add("or-levels", "true"); //Perform or-levels search and highlighting.
      params.add("or-levels-no-base", "true"); //Perform or-levels search and highlighting.
    }

    if (params.containsKey("text-search")) {
      String theQueryString = params.getFirst("text-search");
      try {
        Query parsedQuery = QueryUtils.parseQueryStringWithDefaults(theQueryString);

        Set<String> queryFields = QueryUtils.extractQueryFields(parsedQuery);
        // A plain term over the default fields might be a process ID. Steps and slices are
        // searched for it too, but with "or-levels-no-base" left unset the base-level search is
        // kept.
        if (checkIsDefaultOnlyQuery(parsedQuery, queryFields) && !theQueryString.contains("*")) {
          params.add("step.text-search", "processID:" + theQueryString);
          params.add("slice.text-search", "processID:" + theQueryString);
          params.add("or-levels", "true"); //Perform or-levels search and highlighting.
        }
      } catch (ParseException exception) {
        return new String[] {"There was a parse or validation error in the query string.", exception.getMessage()};
      }
    }

    if (params.containsKey("query")) {
      QueryParser queryParser = new SearchQueryParser();
      ParseResult parseResult = queryParser.parse(params.getFirst("query"));

      if (parseResult.hasErrors()) {
        return new String[] {"There was a parse or validation error in the query string.", StringUtils.join(parseResult.getErrorMessages(), ", ")};
      }

      // The parsed structured query is merged into params. putAll replaces any existing values for
      // the same keys.
      MultivaluedMap<String, String> map = (MultivaluedMap<String, String>)parseResult.build(new MultiMapBuilder());
      params.putAll(map);
    }

    //lowercase name, tags and owner values
    for (String key : new String[]{ProcessSchema.Process.name, AppSchema.App.tags, AppSchema.App.owner}) {
      // Only the first value is lowercased, and putSingle drops any other values for that key.
      if (params.containsKey(key) && params.getFirst(key) != null) {
        params.putSingle(key, (params.getFirst(key)).toLowerCase());
      }
    }
    return null;
  }

  /**
   * Convert app date range query parameters (from now on, reported before date) into result filtering parameters for ScopeQueryParameters
   *
   * @param appParamsOriginal - MultivaluedMap&lt;String, String&gt;
   * @return  ScopeQueryParameters built from the remaining params, with the date range filters added as base filters
   */
  protected static ScopeQueryParameters handleAppDateRange(MultivaluedMap<String, String> appParamsOriginal) {

    // Working on a copy keeps the caller's params unchanged, including "since" and "till".
    MultivaluedMap<String, String> appParams = new MultivaluedHashMap<>();
    appParams.putAll(appParamsOriginal);
    FilterBuilder sinceFilterClause = null;
    if (StringUtils.isNotBlank(appParams.getFirst("since"))) {
      // A finishedTime of 0 marks an app that is still running. Such apps always match "since",
      // alongside apps that finished strictly after the given time.
      FilterBuilder runningQuery = new TermFilterBuilder(ProcessSchema.Process.finishedTime, 0L);

      StatusInterval sinceInterval = QueryUtils.getStatusInterval(StatusTime.finished, null, appParams.getFirst("since"), null);
      RangeFilterBuilder sinceFilter = QueryUtils.makeStatusDateFilter(sinceInterval);
      sinceFilter.includeLower(false);
      appParams.remove("since");
      BoolFilterBuilder booleanFilter = FilterBuilders.boolFilter();
      booleanFilter.should(runningQuery);
      booleanFilter.should(sinceFilter);
      sinceFilterClause = booleanFilter;
    }

    FilterBuilder tillFilterClause = null;
    if (StringUtils.isNotBlank(appParams.getFirst("till"))) {
      // "till" filters on the pending time, inclusive, so it keeps apps that were pending up to
      // and including that time.
      StatusInterval tillInterval = QueryUtils.getStatusInterval(StatusTime.pending, null, null, appParams.getFirst("till"));
      RangeFilterBuilder tillFilter = QueryUtils.makeStatusDateFilter(tillInterval);
      tillFilter.includeUpper(true);
      tillFilterClause = tillFilter;
      appParams.remove("till");
    }

    ScopeQueryParameters queryParams = new ScopeQueryParameters(appParams);
    // When both bounds are given they must both hold.
    if (sinceFilterClause != null && tillFilterClause != null) {
      BoolFilterBuilder booleanFilter = FilterBuilders.boolFilter();
      booleanFilter.must(sinceFilterClause);
      booleanFilter.must(tillFilterClause);
      queryParams.addBaseFilter(booleanFilter);
    } else if (sinceFilterClause != null) {
      queryParams.addBaseFilter(sinceFilterClause);
    } else if (tillFilterClause != null) {
      queryParams.addBaseFilter(tillFilterClause);
    }

    return queryParams;
  }

  /**
   * Collapse the sources that share the same URI (these are exactly the same data).
   *
   * @param flow - Map&lt;String, Object&gt;
   */
  protected void collapseSameUriSources(Map<String, Object> flow) {
    if (flow.get(FlowSchema.Flow.sources) != null && flow.get(FlowSchema.Flow.graph) != null) {
      Map<String,  List<Map<String, Object>>> sourcesByUriMap =  new HashMap<>();
      List<Map<String, Object>> sourceList = (List<Map<String, Object>>) flow.get(FlowSchema.Flow.sources);

      // Early bail-out if every source has a different URI
      for (Map<String, Object> source : sourceList) {
        if (source != null) {
          List<Map<String, Object>> sourcesWithUri = sourcesByUriMap.get(String.valueOf(source.get(TapSchema.Tap.uri))) != null ? sourcesByUriMap.get(String.valueOf(source.get(TapSchema.Tap.uri))) : new ArrayList<Map<String, Object>>();
          sourcesWithUri.add(source);
          sourcesByUriMap.put(String.valueOf(source.get(TapSchema.Tap.uri)), sourcesWithUri);
        }
        // The check runs inside the loop, so it returns after the first source whenever the map
        // and the list are the same size. Null sources are not added to the map but do count in
        // sourceList.size().
        if (sourcesByUriMap.size() == sourceList.size()) {
          // Still one vertex for each source, return unmodified flow
          return;
        }
      }

      Map<String, Object> graph = (Map<String, Object>) flow.get(FlowSchema.Flow.graph);
      List<Map<String, Object>> vertices = (List<Map<String, Object>>) graph.get(ElementGraphSchema.ElementGraph.vertices);
      for (Map<String, Object> vertex : vertices) {
        if (vertex.get(TapSchema.Tap.uri) == null) {
          continue;
        }
        String uri = String.valueOf(vertex.get(TapSchema.Tap.uri));
        // Only URIs shared by more than one source lead to rewiring. Edges leaving any of those
        // source taps are pointed at the vertex that carries the URI.
        if (sourcesByUriMap.get(uri) != null && sourcesByUriMap.get(uri).size() > 1) {
          // Found a vertex that has multiple sources, replace the each edge's sourceID with the vertex ID
          String vertexId = String.valueOf(vertex.get(ProcessSchema.Process.id));
          Set<String> uriTapsIds = new HashSet<>();
          for (Map<String, Object> sourceTap : sourcesByUriMap.get(uri)) {
            uriTapsIds.add(String.valueOf(sourceTap.get(ProcessSchema.Process.id)));
          }

          List<Map<String, Object>> edges = (List<Map<String, Object>>) graph.get(ElementGraphSchema.ElementGraph.edges);

          // Iterate through the edges, pointing the ones that start at a source sharing the current vertex uri to the vertex
          for (Map<String, Object> edge : edges) {
            if (uriTapsIds.contains(edge.get(EdgeSchema.Edge.sourceID))) {
              edge.put(EdgeSchema.Edge.sourceID, vertexId); // Replace edge's source ID with the vertex ID
              // The ID is removed after the edge has been rewritten, so the lookup uses the new
              // vertex ID rather than the old tap ID.
              uriTapsIds.remove(edge.get(EdgeSchema.Edge.sourceID));
              if (uriTapsIds.isEmpty()) {
                break;
              }
            }
          }
        }
      }
    }
  }

  protected void resolveLastUpdateTimesForRunningApps(ESScopeClient client, QueryResult result) {
    List<String> runningAppIds = new ArrayList<>();
    for (Map<String, Object> appEntry : ((Collection<Map<String, Object>>)result.getResult().values())) {

      // Order of precedence: a stored non-zero lastUpdateTime, then a non-zero finishedTime for a
      // finished app (left without a resolved time), then a lookup for apps that are still
      // running.
      if (appEntry.get(ProcessSchema.Process.lastUpdateTime) != null && ((Number)appEntry.get(ProcessSchema.Process.lastUpdateTime)).longValue() != 0) {
        //has a recently saved lastUpdateTime field, put it to RESOLVED_LAST_UPDATE_TIME_PROPERTY
        appEntry.put(RESOLVED_LAST_UPDATE_TIME_PROPERTY, appEntry.get(ProcessSchema.Process.lastUpdateTime));
      } else if (appEntry.get(ProcessSchema.Process.finishedTime) != null && ((Number)appEntry.get(ProcessSchema.Process.finishedTime)).longValue() != 0) {
        //app finished, has finishedTime, skip this app

      } else {
        //Run a query to resolve it's last update time
        runningAppIds.add((String)appEntry.get(ProcessSchema.Process.id));
      }
    }

    if (runningAppIds.isEmpty()) {
      //no loading required 
      return;
    }

    // Each value is expected to be a map whose lastUpdateTime entry is itself a map holding the
    // time under the same key.
    Map<String, Object> lastUpdateTimes = client.getAppsLastUpdateTime(runningAppIds);

    for (Map.Entry<String, Object> lastUpdateTime : lastUpdateTimes.entrySet()) {
      ((Map)result.getResult().get(lastUpdateTime.getKey()))
      .put(RESOLVED_LAST_UPDATE_TIME_PROPERTY, ((Map)((Map)lastUpdateTime.getValue()).get(ProcessSchema.Process.lastUpdateTime)).get(ProcessSchema.Process.lastUpdateTime));
    }

  }

  /**
   * Extract a Number from an Object, treat is as a Number, and return defaultIfNull object if null.
   *
   * @param numberObject Number to convert
   * @param defaultIfNull Number value to return if numberObject is null
   * @return The given Number, or defaultIfNull Number when it is null.
   */
  static Number getNumberOrDefault(Object numberObject, Number defaultIfNull) {
    return numberObject != null ? ((Number) numberObject) : defaultIfNull;
  }

  /**
   * Return a hex-encoded (to cover any unicode characters) version of the input string
   * @param toEncode  The string to encode
   * @return  Hex-encoded version of the string
   */
  protected String encodeStringToHex(String toEncode) {
    // This uses the platform's default charset. decodeHexToString relies on that same default to
    // round-trip.
    return Hex.encodeHexString(toEncode.getBytes());
  }

  /**
   * Given a hex-encoded (to cover any unicode characters), return the decoded string
   * @param toDecode  The string to decode
   * @return  Java String of the decoded entry.
   */
  protected String decodeHexToString(String toDecode) throws DecoderException {
    return new String(Hex.decodeHex(toDecode.toCharArray()));
  }

  /**
   * Creates an aggregate name string from the field names list by simply replacing ,'s with _'s
   * @param fieldsString The fields list, comma separated
   * @return The name of the aggregate for those field names (just _-separated)
   */
  private String makeAggregateNameFromFields(String fieldsString) {
    return fieldsString.replace(',', '_');
  }

  /**
   * Creates the aggregations needed to count frequency of various types on a list of field names.
   *
   * @param aggFieldsList: A list of field names, where the individual aggregations for each field name inside of the string need to be nested.
   * @param skipMissing: If true, we are essentially already performing a "present" query on the base field, so don't execute these nested filters.
   * @param client: Reference to the situational client that has the right field mappings available.
   * @return: A map of aggregation names to aggregations in which those names correspond (so the aggregation results can be returned with their corresponding names)
   */
  protected Map<String, AbstractAggregationBuilder> createFieldsAggs(List<String> aggFieldsList, boolean skipMissing, ESScopeClient client) {

    if (aggFieldsList == null) {
      return null;
    }

    Map<String, AbstractAggregationBuilder> filterFieldAggs = new HashMap<>();

    for (String fieldNamesString : aggFieldsList) {
      // team,status counts statuses, then the Binding child documents under each status, then
      // terms on the team ID. prepareTeamStatusFreqGraphMap flips this so teams come first.
      if ("team,status".equals(fieldNamesString)) {
        filterFieldAggs.put(fieldNamesString, AggregationBuilders.terms("team_status").field("status")
                .subAggregation(AggregationBuilders.children("team").childType("Binding")
                        .subAggregation(AggregationBuilders.terms("team").field("Binding.entityId"))));
      } else if ("domainTags".equals(fieldNamesString)) {
        try {
          Map<String, Object> properties = (Map<String, Object>) getMapping(ProcessType.app.name(), client).get("properties");
          if (properties == null || properties.get(AppSchema.App.domainTags) == null) {
            continue;
          }
          properties = (Map<String, Object>) ((Map<String, Object>)properties.get(AppSchema.App.domainTags)).get("properties");
          if (properties == null) {
            continue;
          }

          //for all properties
          for (String property : properties.keySet()) {
            String fullPropertyPath = AppSchema.App.domainTags + "." + property;
            // Tag names are hex-encoded in the aggregation name so any characters survive.
            // handleFrequencyValues decodes them back.
            String encodedPropertyWithPath = AppSchema.App.domainTags + "." + encodeStringToHex(property);
            if (!skipMissing) {
              //missing filter
              filterFieldAggs.put(fullPropertyPath + MISSING_POSTFIX, AggregationBuilders.missing(encodedPropertyWithPath + MISSING_POSTFIX).field(fullPropertyPath).subAggregation(AggregationBuilders.terms(ProcessSchema.Process.status).field(ProcessSchema.Process.status).size(1000)));
            }

            //present filter
            filterFieldAggs.put(fullPropertyPath + PRESENT_POSTFIX, AggregationBuilders.terms(encodedPropertyWithPath + PRESENT_POSTFIX).field(fullPropertyPath).size(1000).subAggregation(AggregationBuilders.terms(ProcessSchema.Process.status).field(ProcessSchema.Process.status).size(1000)));
          }
        } catch (IOException e) {
          DrivenLogger.LOG.warn("Error loading mappings", e);
        }

      } else {
        //aggregation for all fields combined in 1 aggregation name
        TermsBuilder termsAgg = null;
        TermsBuilder innerAgg = null;

        // Nested levels are named name, name_1, name_2, and so on. For "a,b,c" that gives a_b_c,
        // with a_b_c_1 and a_b_c_2 below it. Suffix 0 is never used.
        Long aggNameSuffix = (long) 0;
        for (String fieldName : fieldNamesString.split(",")) {
          // Each later field is attached to the level before it.
          TermsBuilder levelAgg = (termsAgg == null) ?
                  AggregationBuilders.terms(makeAggregateNameFromFields(fieldNamesString)).field(fieldName).size(1000) :
                  AggregationBuilders.terms(makeAggregateNameFromFields(fieldNamesString) + "_" + aggNameSuffix.toString()).field(fieldName).size(1000);
          if (termsAgg == null) {
            termsAgg = levelAgg;
          } else {
            innerAgg.subAggregation(levelAgg);
          }
          innerAgg = levelAgg;
          aggNameSuffix++;
        }

        filterFieldAggs.put(fieldNamesString, termsAgg);
      }
    }

    return filterFieldAggs;
  }

  /**
   * Creates a layered aggregate result for multiple nested facets produced in one combined terms aggregator.
   * Field values are just grouped under the right parent value as a count list.
   *
   * @param resultsMap
   * @param aggFieldsList
   * @return
   */
  protected Map<String, Object> handleFrequencyValues(Map<String, QueryResult> resultsMap, List<String> aggFieldsList) {
    //handle resultsMap for freq values
    if (resultsMap != null && aggFieldsList != null) {
      Map<String, Object> aggFieldsResults = new HashMap<>();

      for (String fieldNames : aggFieldsList) {
        String keyName = makeAggregateNameFromFields(fieldNames);

        if (resultsMap.containsKey(keyName)) {
          Map<String, Object> frequencyResult = resultsMap.get(makeAggregateNameFromFields(fieldNames)).getResult();
          aggFieldsResults.put(fieldNames, unnestFrequencyResult(frequencyResult, fieldNames));
        } else if (AppSchema.App.domainTags.equals(keyName)) {
          //handle dat values

          //extract dat value aggregations
          Map<String, List<Map<String, Object>>> domainTags = new HashMap<>();

          for (Map.Entry<String, QueryResult> resultEntry : resultsMap.entrySet()) {
            if (resultEntry.getKey().startsWith(AppSchema.App.domainTags)) {
              boolean missing = resultEntry.getKey().endsWith(MISSING_POSTFIX);
              // Missing buckets with a count of 0 are skipped so that tags with no missing apps do
              // not add a "No Tags" entry.
              if (missing && Long.valueOf(0L).equals(((Map)resultEntry.getValue().getResult().get(resultEntry.getKey())).get("count"))) {
                //count 0, skip These
                continue;
              }
              // This strips the "domainTags." prefix and the _present or _missing suffix, leaving
              // the hex-encoded tag name. Keys that are not valid hex are skipped.
              String domainTagName = resultEntry.getKey().substring(AppSchema.App.domainTags.length() + 1, resultEntry.getKey().length() - (missing ? MISSING_POSTFIX.length() : PRESENT_POSTFIX.length()));

              try {
                domainTagName = decodeHexToString(domainTagName);
              } catch (Exception e) {
                continue;
              }

              List<Map<String, Object>> domainTagEntry = domainTags.get(domainTagName);
              if (domainTagEntry == null) {
                domainTagEntry = new ArrayList<>();
                domainTags.put(domainTagName, domainTagEntry);
              }

              for (Map.Entry<String, Map<String, Object>> tagValue : ((Map<String, Map<String, Object>>) resultEntry.getValue().getResult()).entrySet()) {
                Map<String, Object> tag = new HashMap<>();
                tag.put(domainTagName, missing ? "No Tags" : tagValue.getKey());
                tag.put("domainTag", true);
                tag.put("missing", missing);
                tag.put("status", missing ? ((Map)((Map)resultEntry.getValue().getResult().get(resultEntry.getKey())).get("status")).values()
                        : unnestFrequencyResult((Map)resultEntry.getValue().getResult().get(tagValue.getKey()), "status"));
                domainTagEntry.add(tag);
              }
            }
          }

          //a single-field domainTags search keeps its tag even if it only has missing values
          String inDomainTagSearch = null;

          if (params.containsKey("app.text-search") && params.getFirst("app.text-search").startsWith(AppSchema.App.domainTags)) {
            try {
              Query parsedQuery = QueryUtils.parseQueryStringWithDefaults(params.getFirst("app.text-search"));
              Set<String> queryFields = QueryUtils.extractQueryFields(parsedQuery);
              if (queryFields.size() == 1) {
                // This is the part of the single search field after "domainTags.". That tag is
                // kept even when only its missing bucket remains.
                inDomainTagSearch = queryFields.iterator().next().substring(AppSchema.App.domainTags.length() + 1);
              }
            } catch (ParseException exception) {
              //TODO: handle query parse exceptions
              exception.printStackTrace();
            }
          }

          //remove dat values completely missing
          Map<String, Object> domainTagsResult = new HashMap<>();
          for (Map.Entry<String, List<Map<String, Object>>> domainTag : domainTags.entrySet()) {
            List<Map<String, Object>> tagValues = domainTag.getValue();

            // Tags with no entries, or with only a missing entry, are dropped, unless the user is
            // searching on that tag.
            if (tagValues.size() == 0 || (tagValues.size() == 1 && Boolean.TRUE.equals(tagValues.get(0).get("missing")) && !domainTag.getKey().equals(inDomainTagSearch))) {
              //skip entries missing
              continue;
            }

            domainTagsResult.put(domainTag.getKey() + ",status", domainTag.getValue());
          }

          if (!domainTagsResult.isEmpty()) {
            aggFieldsResults.put("domainTags", domainTagsResult);
          }
        }
      }

      return aggFieldsResults;
    }

    return null;
  }

  /**
   * Unnest the layered aggregation result output from the Elasticsearch facet, where aggregation names include multiple chained aggregations.
   *
   * @param frequencyResult The result map, where keys are the top-level field value, and values are a count or a nested object keyed by the next response field's values.
   * @param fieldNames A comma-separated list of field names in the chained aggregation.
   * @return A list of maps with the field name to field value mapped, or field name mapped to a list of sub-nodes, which have the next field name mapped to that list's values.
   */
  private List<Map<String, Object>> unnestFrequencyResult(Map<String, Object> frequencyResult, String fieldNames) {
    // The top-most field is just everything to the left of the left-most ','
    String thisLevelField = fieldNames.contains(",") ? fieldNames.substring(0, fieldNames.indexOf(",")) : fieldNames;

    // The nested levels are to the right of the next ','
    String nestedLevelFields = fieldNames.contains(",") ? fieldNames.substring(fieldNames.indexOf(",") + 1)  : "";

    if ("team,status".equals(fieldNames)) {
      frequencyResult = prepareTeamStatusFreqGraphMap(frequencyResult);
    }
    // TreeMap in reverse order keeps the entries sorted by count, descending
    Map<Long, List<Map<String, Object>>> sortOutMap = new TreeMap<>(Collections.reverseOrder());

    for (Map.Entry<String, Object> entry : frequencyResult.entrySet()) {
      // Non-map values, such as a count field sitting at this level, are skipped.
      if (!(entry.getValue() instanceof Map)) {
        continue;
      }
      Map<String, Object> nextLevelMap = (Map<String, Object>) entry.getValue();
      Long count = null;
      // New map to reduce the counts at this level
      Map<String, Object> valueMap = new HashMap<>();
      valueMap.put(thisLevelField, entry.getKey());
      if (nextLevelMap.containsKey("count")) {
        // This is the last path leaf in the tree, reduce the count
        valueMap.put("count", nextLevelMap.get("count"));
        // Leaf counts are expected to be Long. Any other numeric type would throw a
        // ClassCastException here.
        count = (Long) nextLevelMap.get("count");
      } else {
        // We have more levels to the tree down this branch, recurse down them and sum up the result for this level
        List<Map<String, Object>> value = unnestFrequencyResult(nextLevelMap, nestedLevelFields);
        //add up count from nested structure
        count = getNestedCountTotal(value);
        valueMap.put(nestedLevelFields, value);
      }

      // Shove the computed totals into a Map which will be re-sorted by count in descending order
      if (sortOutMap.get(count) == null) {
        sortOutMap.put(count, new LinkedList<Map<String, Object>>());
      }
      sortOutMap.get(count).add(valueMap);
    }

    // New output list
    List<Map<String, Object>> newResult = new LinkedList<>();

    // Start pulling pieces out of Map in order
    for (Long count : sortOutMap.keySet()) {
      newResult.addAll(sortOutMap.get(count));
    }
    return newResult;
  }

  /**
   * Add up counts at a set of unnested frequency results, used to resort those nested further down results.
   * @param freqMapList: List of dictionaries containing maps with "count" entries and, potentially, nested lower-level objects.
   * @return Sum of counts for this list
   */
  private Long getNestedCountTotal(List<Map<String, Object>> freqMapList) {
    long res = 0;
    for (Map<String, Object> map : freqMapList) {
      // One level of objects is processed at a time
      for (Map.Entry<String, Object> entry : map.entrySet()) {
        if ("count".equals(entry.getKey())) {
          // Found a "count", add up
          res += (Long) entry.getValue();
        } else if (entry.getValue() instanceof List) {
          // Should be a list of nested objects, recurse down this
          res += getNestedCountTotal((List) entry.getValue());
        }
      }
    }
    return res;
  }

  /**
   * Flips team-status to team objects with status &amp; count, this result is just for graph op
   * @param originalResult
   * @return
   */
  protected Map<String, Object> prepareTeamStatusFreqGraphMap(Map<String,Object> originalResult) {

    Map<String, Object> result = new HashMap<>();

    for (Map.Entry<String, Object> entry : originalResult.entrySet()) {
      String status = entry.getKey();
      for (Map.Entry<String, String> team : ((Map<String, String>)((Map)entry.getValue()).get("team")).entrySet()) {

        // Teams the user cannot see are dropped, unless the user is allowed to list all apps or is
        // an admin.
        if (!this.context.hasTeam(team.getKey()) && !this.context.isListAllAppsPossible() && !this.context.getUser().getIsAdmin()) {
          continue;
        }

        if (result.get(team.getKey()) == null) {
          result.put(team.getKey(), new HashMap());
        }
        ((Map)result.get(team.getKey())).put(status, new HashMap<String, String>());
        ((Map)((Map)result.get(team.getKey())).get(status)).put("count", team.getValue());


      }
    }

    return result;
  }

  /**
   * Resolves teams names in the team,status freq results
   *
   * @param filterFieldsResults
   * @param client
   */
  protected void resolveTeamNamesForTeamStatusFreqResult(Map<String, Object> filterFieldsResults, ESScopeClient client) {
    List<Map<String, Object>> teamStatusFreqs = (List<Map<String, Object>>)filterFieldsResults.get("team,status");
    List<Map<String, Object>> toLoadName = new ArrayList<>();
    List<Map<String, Object>> teamNamesStatusFreq = new ArrayList<>();
    Map<String, Team> idsToNames = new HashMap<>();
    for (Map<String, Object> teamEntry : teamStatusFreqs) {
      if (this.context.getUserTeamIds().contains(teamEntry.get("team"))) {
        Map<String, Object> team = new HashMap<>();
        // Member teams are resolved from the context. Other teams are loaded in one batch and kept
        // only for admins or when discoverable.
        team.put("id", ((Team)this.context.getUserTeamMap().get(teamEntry.get("team"))).getId());
        team.put("name", ((Team)this.context.getUserTeamMap().get(teamEntry.get("team"))).getName());
        teamEntry.put("team", team);
        teamNamesStatusFreq.add(teamEntry);
      } else {
        toLoadName.add(teamEntry);
        idsToNames.put((String)teamEntry.get("team"), null);
      }
    }
    if (!idsToNames.isEmpty()) {
      TeamClient teamClient = new TeamClient(client.getESClientProvider());
      try {
        List<Team> teams = teamClient.get(new ArrayList<>(idsToNames.keySet()));
        for (Team team : teams) {
          idsToNames.put(team.getId(), team);
        }
      } catch (IOException ioe) {
        // If loading fails, every non-member entry has no team and is left out of the result.
        DrivenLogger.LOG.warn("Error loading teams", ioe);
      }

      for (Map<String, Object> teamEntry : toLoadName) {
        Team loadedTeam = idsToNames.get(teamEntry.get("team"));
        if (loadedTeam != null && (this.context.getUser().getIsAdmin() || isDiscoverableTeam(loadedTeam.getAppDiscoverability(),
                this.context.getAppsDiscoverabilityDefault(), this.context.isAppsDiscoverabilityTeamConfigEnabled()))) {
          Map<String, Object> team = new HashMap<>();
          team.put("id", loadedTeam.getId());
          team.put("name", loadedTeam.getName());
          teamEntry.put("team", team);
          teamNamesStatusFreq.add(teamEntry);
        }
      }
    }

    filterFieldsResults.put("team,status", teamNamesStatusFreq);
  }

  /**
   * Get the statuses of all descendants of type countDocType with given parentIDs, grouped by parent with id, status and count information.
   * Descendants of type countDocType refers to a child document of parentType(i.e. for flows n the document steps refers to step type because
   * Step is a descendant of flow and contains ProcessChild.parentTypefull field which represents parent type).
   *
   * @param countDocType - the doc type of which to count statuses of
   * @param parentIDs - IDs of the parent of which statuses of children need to be counted of
   * @param parentType - type of parent of which descendants' statuses of need to be counted
   * @param combineStatuses - if true combine all running-active and subit-active and failed statuses into 2 variables otherwise return counts for all "countDocType"s statuses
   * @return parent=>status=>count map
   */
  public static Map<String, Map<String, Number>> getStatusCountsByParents(ESScopeClient client, ProcessType countDocType, Collection<String> parentIDs, ProcessType parentType, boolean combineStatuses) {
    Map<String, Map<String, Number>> result = new HashMap<>();
    Map<String, Map<String, Number>> statusCounts = getDocStatusCounts(client, countDocType, parentIDs, parentType);
    for (Map.Entry<String, Map<String, Number>> parent : statusCounts.entrySet()) {
      if (result.get(parent.getKey()) == null) {
        result.put(parent.getKey(), new HashMap<String, Number>());
      }

      for (Status status : Status.values()) {
        String statusKey;
        if (combineStatuses) {
          // When statuses are combined, FAILED goes under countFailed, and RUNNING, STARTED and
          // SUBMITTED are summed under countActive. Every other status is dropped.
          if (Status.FAILED.equals(status)) {
            statusKey = COUNT_FAILED;
          } else if (Status.RUNNING.equals(status) || Status.STARTED.equals(status) || Status.SUBMITTED.equals(status)) {
            statusKey = COUNT_ACTIVE;
          } else {
            continue;
          }
        } else {
          statusKey = status.name();
        }

        Number currentCount = result.get(parent.getKey()).get(statusKey);
        Number statusCount = parent.getValue().get(status.name());
        if (currentCount == null) {
          currentCount = 0;
        }
        if (statusCount == null) {
          statusCount = 0;
        }

        // Counts are summed as long. For example, RUNNING 2 plus SUBMITTED 3 gives countActive 5.
        result.get(parent.getKey()).put(statusKey, currentCount.longValue() + statusCount.longValue());
      }
    }
    return result;
  }

  /**
   * Gets the document statuses for all children of parentsType countDocType.
   *
   * @param client a valid client to ES
   * @param countDocType the process type that is being counted and that has a ProcessType.Status field.
   * @param parentIDs a collection of parent process IDs to determine type counts for
   * @param parentType ProcessType of the parent of the class to obtain type counts for
   * @return A map of parentID to map containing status name and count of that status type
   */
  protected static Map<String, Map<String, Number>> getDocStatusCounts(ESScopeClient client, ProcessType countDocType, Collection<String> parentIDs, ProcessType parentType) {

    Map<String, Map<String, Number>> result = new HashMap();
    ScopeQueryParameters query = new ScopeQueryParameters(countDocType, Collections.<String>emptyList(), parentIDs);
    Map<String, AbstractAggregationBuilder> timeAggs = new HashMap<String, AbstractAggregationBuilder>();

    timeAggs.put(ProcessSchema.Process.status, AggregationBuilders.nested(ChildSchema.ProcessChild.parents).path(ChildSchema.ProcessChild.parents)
          .subAggregation(AggregationBuilders.filter("parent_type")
              .filter(FilterBuilders.termFilter(ChildSchema.ProcessChild.parentsType.typeFull, parentType.name()))
              .subAggregation(AggregationBuilders.terms(parentType.name()).field(ChildSchema.ProcessChild.parentsType.idFull)
                  .subAggregation(AggregationBuilders.reverseNested(parentType.name())
                      .subAggregation(AggregationBuilders.terms(ProcessSchema.Process.status)
                          .field(ProcessSchema.Process.status)
                      )))));

    // map of parent type -> parentid -> {status -> count}
    Map<String, QueryResult> ratesResult = client.findAllInstances(query, timeAggs, true);

    // Results come back under the parent type name, keyed by parent ID, with status counts per
    // parent. Parents without children do not appear.
    for (Map.Entry<String, Map<String, Map<String, Number>>> parent : ((Map<String, Map<String, Map<String, Number>>>) ratesResult.get(parentType.name()).getResult()).entrySet()) {
      result.put(parent.getKey(), parent.getValue().get(ProcessSchema.Process.status));
    }

    return result;
  }

  /**
   * Extract the max lastUpdateTime for all steps
   * @param stepsResult List of steps returned from the query call
   * @return
   */
  protected Long getLastStepUpdate(QueryResult<driven.common.es.query.Query, StepMeta> stepsResult) {
    Long result = null;
    Collection<Map<String, Object>> values = stepsResult.getResult().values();
    for (Map<String, Object> val : values) {
      if (val.containsKey(ProcessSchema.Process.lastUpdateTime) && val.get(ProcessSchema.Process.lastUpdateTime) != null)
      {
        Long l = ((Number)val.get(ProcessSchema.Process.lastUpdateTime)).longValue();
        // Returns null when no step has a lastUpdateTime.
        if (result == null) {
          result = l;
        } else if (l > result) {
          result = l;
        }
      }
    }
    return result;
  }

}
