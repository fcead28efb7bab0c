/*
 * Runs user search queries against Elasticsearch and serves team and sparkline lookups. Before
 * each of these it caches the calling user's teams and the discoverable teams in a per-client
 * ESSearchSession. A search turns the SearchQuery into a query plan through a lazily built
 * ESQueryPlanner. It then steps a search iterator that sends each built request through the
 * inherited executeAction and passes the previous step's result into the next. Request timing,
 * active count and success or failure rates go to static metrics shared by all instances.
 */
package driven.common.es.client.core;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;

import driven.common.datamodel.render.SparklineData;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.core.search.ESQueryPlan;
import driven.common.es.client.core.search.ESQueryPlanner;
import driven.common.es.client.core.search.ESSearchIterator;
import driven.common.es.client.core.search.ESSearchResult;
import driven.common.es.client.core.search.ESSearchSession;
import driven.common.es.client.entity.EntityManager;
import driven.common.es.query.search.QueryExecutor;
import driven.common.es.query.search.SearchQuery;
import driven.common.es.response.search.SearchResult;
import driven.common.metrics.Metrics;
import driven.common.util.MultivaluedHashMap;
import driven.common.util.logging.DrivenLogger;
import driven.management.entity.Team;
import driven.management.meta.ProcessType;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;

public class ESSearchClient extends ESCascadingIndexClient {
  /**
   * Static, so every client instance reports into the same four server metrics.
   */
  private static final Timer REQUEST_TIMED = Metrics.getServerTimer("search.es.request.timed");
  private static final Meter REQUEST_SUCCEEDED = Metrics.getServerMeter("search.es.request.succeeded");
  private static final Meter REQUEST_FAILED = Metrics.getServerMeter("search.es.request.failed");
  private static final Counter REQUEST_ACTIVE = Metrics.getServerCounter("search.es.request.active");

  /**
   * Holds the username and the cached teams; team lookups run again only while the session still
   * lacks them.
   */
  private ESSearchSession session = new ESSearchSession();

  private TimeZone defaultTimeZone;
  private Locale defaultLocale;
  /**
   * Stays this empty map unless setConditions receives a non-null, non-empty map.
   */
  private Map<String, String> conditions = Collections.emptyMap();
  private ESQueryPlanner queryPlanner;
  private EntityManager manager;
  private ESScopeClient scopeClient;

  public ESSearchClient(ESClientProvider esClientProvider, Map<String, String> conditions) {
    // This public path passes no time zone or locale, so the planner is later built with null for
    // both.
    this(esClientProvider, null, null, conditions);
  }

  public ESSearchClient(ESClientProvider esClientProvider, Map<String, String> conditions, String username) {
    this(esClientProvider, conditions);
    // A null username leaves the session without one, and team caching then skips the
    // user-specific lookup.
    session.setUsername(username);
  }

  private ESSearchClient(ESClientProvider esClientProvider, TimeZone defaultTimeZone, Locale defaultLocale, Map<String, String> conditions) {
    super(esClientProvider);
    scopeClient = new ESScopeClient(esClientProvider);
    this.defaultTimeZone = defaultTimeZone;
    this.defaultLocale = defaultLocale;
    manager = new EntityManager(esClientProvider);
    setConditions(conditions);
  }

  private void setConditions(Map<String, String> conditions) {
    if (conditions != null && !conditions.isEmpty()) {
      // Copied into a new map so later changes to the caller's map don't reach the planner.
      this.conditions = new HashMap<>(conditions);

    }
  }


  /**
   * Skips the scope client and conditions, so the sparkline method fails on an instance built this
   * way.
   */
  public ESSearchClient(ESClientProvider esClientProvider) {
    super(esClientProvider);
    manager = new EntityManager(esClientProvider);
  }

  public ESQueryPlanner getQueryPlanner() {
    // Built once on first use; time zone, locale and conditions are read at that moment only.
    if (queryPlanner == null) {
      queryPlanner = new ESQueryPlanner(defaultTimeZone, defaultLocale, conditions);
    }
    return queryPlanner;
  }

  // caches the user's teams and the discoverable teams in the session on first use
  private void setUserVisibleTeamsInSession() {
    try {
      // Without a username only the discoverable teams are cached.
      if (session.getUsername() != null) {
        if (!session.hasTeams()) {
          session.setTeamsForUser(manager.getTeamsForUser(session.getUsername()));
        }
      }

      Map<String, Team> discoverableTeamsMap = session.getDiscoverableTeams();
      // A null map means discoverable teams have not been loaded into this session yet.
      if (discoverableTeamsMap == null) {
        Set<String> discoverableTeamIds = manager.getTeamIdsForDiscoverability(Boolean.TRUE);
        List<Team> discoverableTeams = manager.getTeams(discoverableTeamIds);
        session.setDiscoverableTeams(discoverableTeams);
      }
    } catch (IOException e) {
      // Wrapped unchecked so callers need not declare IOException; inside runSearchQuery the
      // failure is counted as a failed request.
      throw new RuntimeException(e);
    }
  }

  public MultivaluedHashMap<String, Team> getTeamsByAppIds(Collection<String> appIds) {
    setUserVisibleTeamsInSession();
    // The user's cached teams from the session are handed to the manager along with the app ids.
    return manager.getTeamsByAppIds(appIds, session.getTeamsForUser());
  }

  public Map<String, Object> getSparklineData(Collection<String> parentIds, ProcessType type, String sparklineFrom, String sparklineTo, String sparklineBucketNum) {
    setUserVisibleTeamsInSession();
    return SparklineData.loadSparklineDataForParentIds(parentIds, type, sparklineFrom, sparklineTo, sparklineBucketNum, scopeClient);
  }

  public SearchResult runSearchQuery(final SearchQuery searchQuery) {
    // Incremented before anything can fail; the finally block undoes it on every exit path.
    REQUEST_ACTIVE.inc();
    Timer.Context context = REQUEST_TIMED.time();
    ESSearchResult searchResult = null;
    try {
      setUserVisibleTeamsInSession();

      final ESQueryPlan queryPlan = searchQuery.createQueryPlan(getQueryPlanner());
      final ESSearchIterator iterator = queryPlan.createSearchIterator(getESClientProvider());

      // If the iterator is empty from the start, searchResult stays null and null is returned.
      while (iterator.hasNext()) {
        // Each step gets the session, a callback that routes the built request through
        // executeAction under the given index alias, and the previous step's result, which is null
        // on the first step.
        searchResult = iterator.next(session, new QueryExecutor<SearchRequestBuilder, SearchResponse>() {
          @Override
          public SearchResponse execute(String alias, SearchRequestBuilder searchRequestBuilder) {
            return executeAction(alias, searchRequestBuilder);
          }
        }, searchResult);

        // Iteration goes on only while the last step produced a response with a non-zero total; an
        // empty or missing response stops it and that result is returned.
        if (searchResult.hasResponse() && searchResult.getTotalSize() != 0) {
          continue;
        }
        break;
      }
      REQUEST_SUCCEEDED.mark();
      return searchResult;
    } catch (Throwable throwable) {
      REQUEST_FAILED.mark();
      // Rethrown unchanged; the try body throws nothing checked, so rethrowing Throwable compiles
      // without a throws clause.
      throw throwable;
    } finally {
      context.stop();
      REQUEST_ACTIVE.dec();
      // Logs only when a result exists, so a failure before the first step logs nothing here.
      if (DrivenLogger.LOG.isDebugEnabled() && searchResult != null) {
        DrivenLogger.LOG.debug("search result: {}", searchResult);
      }
    }
  }

}
