/*
 * Holds a scope query as a multivalued map of string parameters, keyed by the public name
 * constants, and parses those strings into typed values when asked: process type, slice kind,
 * statuses, sorted ID sets, status-time windows, duration definitions and sort order. Constructors
 * either build the map from typed arguments or copy another query and add ids, a kind or a parent
 * query's ids, and every one of them ends in verify, which throws when the result equals the
 * shared NULL instance and otherwise stores default result fields. Each instance also keeps its
 * own lists of Elasticsearch query and filter builders per level, keyed by a process type name,
 * which callers add to and read back; the "base" variants use the query's own type. Equality
 * covers the superclass state, the ID-only flag and the parameter map, but not the builder lists.
 */
package driven.common.es.query.scope;

import com.fasterxml.jackson.annotation.JsonIgnore;

import driven.common.cascading.Status;
import driven.common.datamodel.scope.DurationDef;
import driven.common.datamodel.scope.DurationInterval;
import driven.common.datamodel.scope.DurationPeriod;
import driven.common.datamodel.scope.StatusInterval;
import driven.common.datamodel.scope.StatusTime;
import driven.common.es.query.QueryUtils;
import driven.common.es.query.ScopeQuery;
import driven.common.util.EnumInsensitiveConverter;
import driven.common.util.MultivaluedHashMap;
import driven.common.util.Pair;
import driven.common.util.PeriodConverter;
import driven.common.util.PeriodIntervalConverter;
import driven.management.meta.MetaBase;
import driven.management.meta.ProcessType;
import driven.management.meta.ScopeTerms;
import driven.management.meta.SliceKind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.joda.time.Instant;
import org.joda.time.Interval;
import org.joda.time.Period;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScopeQueryParameters extends ScopeQuery {
  public static final String[] DEFAULT_FIELDS = ScopeTerms.DEFAULT_RESULT_FIELDS;

  /**
   * Shared empty query that verify compares each new query against.
   */
  public static ScopeQueryParameters NULL = new ScopeQueryParameters();
  /**
   * Set by the ID-only constructors and by setIDOnly; the parent-query constructor requires it on
   * its parent, and equals compares it, but hashCode ignores it.
   */
  private boolean isIDOnly = false;

  public static final String SCOPE_PARAM_NAME_NAME = "name";
  public static final String SCOPE_PARAM_NAME_STATUS = "status";
  public static final String SCOPE_PARAM_NAME_TYPE = "type";
  public static final String SCOPE_PARAM_NAME_ID = "id";
  public static final String SCOPE_PARAM_NAME_KIND = "kind";
  public static final String SCOPE_PARAM_NAME_OWNER = "owner";
  public static final String SCOPE_PARAM_NAME_CAUSE = "cause";
  public static final String SCOPE_PARAM_NAME_TEXT_SEARCH = "text-search";
  public static final String SCOPE_PARAM_NAME_TAG = "tags";
  public static final String SCOPE_PARAM_NAME_COUNTER = "counter";
  public static final String SCOPE_PARAM_NAME_ENTITY = "entity";
  public static final String SCOPE_PARAM_NAME_NOT_ENTITY = "not-entity";
  public static final String SCOPE_PARAM_NAME_PARENT_TYPE = "parent-type";
  public static final String SCOPE_PARAM_NAME_PARENT_ID = "parent-id";
  public static final String SCOPE_PARAM_NAME_CHILD_TYPE = "child-type";
  public static final String SCOPE_PARAM_NAME_CHILD_ID = "child-id";
  public static final String SCOPE_PARAM_NAME_FROM = "from";
  public static final String SCOPE_PARAM_NAME_LIMIT = "limit";
  public static final String SCOPE_PARAM_NAME_FIELDS = "fields";
  public static final String SCOPE_PARAM_NAME_SORT = "sort";

  public static final String SCOPE_PARAM_NAME_STATUS_TIME = "status-time";
  public static final String SCOPE_PARAM_NAME_STATUS_INTERVAL_TILL = "till";
  public static final String SCOPE_PARAM_NAME_STATUS_INTERVAL_SINCE = "since";
  public static final String SCOPE_PARAM_NAME_STATUS_INTERVAL_BETWEEN = "between";

  public static final String SCOPE_PARAM_NAME_STATUS_INTERVAL = "status-interval";

  public static final String SCOPE_PARAM_NAME_DURATION = "duration";
  public static final String SCOPE_PARAM_NAME_DURATION_PERIOD = "duration-period";
  public static final String SCOPE_PARAM_NAME_DURATION_INTERVAL = "duration-interval";

  public static final String PARAM_NAME_OR_LEVELS = "or-levels";
  public static final String PARAM_NAME_OR_LEVELS_NO_BASE = "or-levels-no-base";

  public static final String SCOPE_PARAM_NAME_STATUS_INCLUDE_NULL = "include-null-status";

  private Logger LOG = LoggerFactory.getLogger(this.getClass());

  /**
   * Each constructor assigns its own map, but getParams hands out this map itself, so a caller's
   * changes alter this query directly.
   */
  final MultivaluedMap<String, String> params;


  public ScopeQueryParameters() {
    this(new MultivaluedHashMap<String, String>());
  }

  public ScopeQueryParameters(final String id) {
    this(MultivaluedHashMap.makeStringMap(SCOPE_PARAM_NAME_ID, id));
    // Set after the delegated constructor, and therefore its verify, has already run with the flag
    // still false.
    this.isIDOnly = true;
  }

  public ScopeQueryParameters(Collection<String> ids) {
    this(MultivaluedHashMap.makeStringMap(SCOPE_PARAM_NAME_ID, ids));
    isIDOnly = true;
  }

  /**
   * Unlike the other id constructors, this one leaves the ID-only flag false even though only ids
   * and fields are stored.
   */
  public ScopeQueryParameters(Collection<String> ids, String[] resultFields) {
    this(MultivaluedHashMap.makeStringMap(SCOPE_PARAM_NAME_ID, ids).addStrings(SCOPE_PARAM_NAME_FIELDS, resultFields));
  }

  /**
   * Query all of a specific type.
   *
   * @param type level type of the process scope.
   * @param resultFields the fields to be returned.
   */
  public ScopeQueryParameters(final ProcessType type, final String[] resultFields) {
    // The type is stored as its toString form, and getType parses it back with
    // ProcessType.fromString.
    this(MultivaluedHashMap.makeStringMap(SCOPE_PARAM_NAME_TYPE, type.toString()).addStrings(SCOPE_PARAM_NAME_FIELDS, resultFields));
  }


  public ScopeQueryParameters(ProcessType type) {
    this(MultivaluedHashMap.makeStringMap(SCOPE_PARAM_NAME_TYPE, type.toString()));
  }


  public ScopeQueryParameters(ProcessType type, Collection<String> ids) {
    this(MultivaluedHashMap.makeStringMap(SCOPE_PARAM_NAME_TYPE, type.toString()).addStrings(SCOPE_PARAM_NAME_ID, ids));
    isIDOnly = true;
  }

  public ScopeQueryParameters(final ProcessType type, String name, final Collection<Status> status) {
    this(MultivaluedHashMap.makeStringMap(SCOPE_PARAM_NAME_NAME, name)
        .addString(SCOPE_PARAM_NAME_TYPE, type.toString())
        .addStrings(SCOPE_PARAM_NAME_STATUS, status));
  }

  public ScopeQueryParameters(final ProcessType type, final Collection<String> ids, final Collection<String> scopeParentIDs, final String[] resultFields) {
    this(MultivaluedHashMap.makeStringMap(SCOPE_PARAM_NAME_TYPE, type.toString()).addStrings(SCOPE_PARAM_NAME_ID, ids)
        .addStrings(SCOPE_PARAM_NAME_PARENT_ID, scopeParentIDs).addStrings(SCOPE_PARAM_NAME_FIELDS, resultFields));
  }

  public ScopeQueryParameters(final ProcessType type,
                              final Collection<String> ids,
                              final Collection<String> scopeParentIDs,
                              final Collection<Status> statuses) {
    this(MultivaluedHashMap.makeStringMap(SCOPE_PARAM_NAME_TYPE, type.toString())
        .addStrings(SCOPE_PARAM_NAME_ID, ids)
        .addStrings(SCOPE_PARAM_NAME_PARENT_ID, scopeParentIDs)
        .addStrings(SCOPE_PARAM_NAME_STATUS, statuses));
  }

  public ScopeQueryParameters(final ProcessType type,
                              final Collection<String> ids,
                              final Collection<String> scopeParentIDs) {
    this(MultivaluedHashMap.makeStringMap(SCOPE_PARAM_NAME_TYPE, type.toString())
        .addStrings(SCOPE_PARAM_NAME_ID, ids)
        .addStrings(SCOPE_PARAM_NAME_PARENT_ID, scopeParentIDs));
  }

  public ScopeQueryParameters(final ProcessType type, final String name, final Collection<Status> status,
                          Collection<String> ids, final String[] resultFields) {
    this(MultivaluedHashMap.makeStringMap(SCOPE_PARAM_NAME_TYPE, type.toString())
        .addString(SCOPE_PARAM_NAME_NAME, name)
        .addStrings(SCOPE_PARAM_NAME_STATUS, status)
        .addStrings(SCOPE_PARAM_NAME_ID, ids)
        .addStrings(SCOPE_PARAM_NAME_FIELDS, resultFields));
    // The query counts as ID-only only when neither a name nor a status entry ended up in the map;
    // type, ids and fields don't affect the flag.
    isIDOnly = params.get(SCOPE_PARAM_NAME_NAME) == null && params.get(SCOPE_PARAM_NAME_STATUS) == null;
  }

  /**
   * Combines a child query with an ID-only parent: for a child {type=[flow]} and a parent
   * {id=[a,b], type=[app]} the result holds type=[flow], parent-id=[a,b], parent-type=[app] and
   * the child's fields.
   */
  public ScopeQueryParameters(ScopeQueryParameters query, ScopeQueryParameters parentQuery) {
    // Paging is read from the child's own map, with 0 and 1000000 passed as the fallback values,
    // before the parent is checked at all.
    super(optionalIntFromMap("from", query.params, 0), optionalIntFromMap("limit", query.params, 1000000));
    if (!parentQuery.isIDOnly()) {
      throw new IllegalArgumentException("parent query must be id only");
    }
    this.params = new MultivaluedHashMap();
    this.params.putAll(query.params);
    // put replaces any parent-id values the child already had rather than adding to them.
    params.put(SCOPE_PARAM_NAME_PARENT_ID, parentQuery.params.get(SCOPE_PARAM_NAME_ID));
    if (parentQuery.params.containsKey(SCOPE_PARAM_NAME_TYPE))
      params.put(SCOPE_PARAM_NAME_PARENT_TYPE, parentQuery.params.get(SCOPE_PARAM_NAME_TYPE));
    verify();
  }


  /**
   * Copies a query and appends ids; the new ids are added after any existing id values, and the
   * copy's ID-only flag starts false whatever the source had.
   */
  public ScopeQueryParameters(ScopeQueryParameters query, Collection<String> ids) {
    super(optionalIntFromMap("from", query.params, 0), optionalIntFromMap("limit", query.params, 1000000));
    MultivaluedHashMap newMap = new MultivaluedHashMap();
    newMap.putAll(query.params);
    newMap.addAll(SCOPE_PARAM_NAME_ID, ids);
    this.params = newMap;
    verify();
  }

  public ScopeQueryParameters(ScopeQueryParameters query, final Enum kind) {
    super(optionalIntFromMap("from", query.params, 0), optionalIntFromMap("limit", query.params, 1000000));
    MultivaluedHashMap newMap = new MultivaluedHashMap();
    newMap.putAll(query.params);
    // add appends, so when the source already has a kind, getKind still returns the earlier one
    // because it reads only the first value.
    newMap.add(SCOPE_PARAM_NAME_KIND, kind.toString());
    this.params = newMap;
    verify();
  }

  /**
   * Constructor that copies the given params.
   */
  public ScopeQueryParameters(MultivaluedMap<String, String> params) {
    // Paging is taken from the incoming map's from and limit entries, with 0 and 1000000 passed as
    // the fallback values.
    super(optionalIntFromMap("from", params, 0), optionalIntFromMap("limit", params, 1000000));
    this.params = new MultivaluedHashMap();
    // Value lists are stored as the same list objects as in the source map, except a split status,
    // which becomes a new fixed-size list.
    for (Map.Entry<String, List<String>> entry : params.entrySet()) {
      // a single comma-delimited status value is split into several values
      if (SCOPE_PARAM_NAME_STATUS.equals(entry.getKey())
          && entry.getValue() != null
          && entry.getValue().size() == 1
          && entry.getValue().get(0).indexOf(",") != -1) {
        // For example status=["running,failed"] becomes ["running","failed"], while two values
        // such as ["a,b","c"] are kept unchanged because only a single value is split.
        this.params.put(entry.getKey(), Arrays.asList(entry.getValue().get(0).split(",")));
      } else
        this.params.put(entry.getKey(), entry.getValue());
    }
    verify();
  }

  public MultivaluedMap<String, String> getParams() {
    return params;
  }


  /**
   * Turns sort values into an ordered field-to-flag map: a leading "<" gives true, ">" gives false
   * and no prefix gives true, so ["<name", ">start", "id"] yields {name=true, start=false,
   * id=true}.
   */
  private LinkedHashMap<String, Boolean> crackSortFields() {
    LinkedHashMap<String, Boolean> map = new LinkedHashMap<>();
    if (!this.params.containsKey(SCOPE_PARAM_NAME_SORT) || this.params.get(SCOPE_PARAM_NAME_SORT).size() == 0)
      return map;
    for (String s : this.params.get(SCOPE_PARAM_NAME_SORT)) {
      // Empty strings are skipped; a lone "<" or ">" still passes and maps the empty field name.
      if (s.length() == 0) {
        continue;
      }
      if (s.startsWith("<")) {
        // A field listed twice keeps its first position but takes the flag of its last occurrence,
        // since LinkedHashMap keeps insertion order on overwrite.
        map.put(s.substring(1), true);
      } else if (s.startsWith(">")) {
        map.put(s.substring(1), false);
      } else {
        map.put(s, true);
      }
    }
    return map;
  }

  private void verify() {
    // The comparison runs before default fields are added, so it compares the raw parameters,
    // paging and ID-only flag with those of NULL.
    if (equals(NULL)) throw new IllegalArgumentException("all values are null");
    // Defaults are added only when the key is absent; an explicitly empty fields list is kept as
    // it is.
    if (!this.params.containsKey(SCOPE_PARAM_NAME_FIELDS))
      this.params.put(SCOPE_PARAM_NAME_FIELDS, Arrays.asList(DEFAULT_FIELDS));
  }

  public boolean isIDOnly() {
    return isIDOnly;
  }

  public MetaBase getMeta() {
    return ProcessType.getScopeMeta(this.getType());
  }

  /**
   * Only the first type value is used; without a type key the query is treated as app.
   */
  public ProcessType getType() {
    if (!this.params.containsKey(SCOPE_PARAM_NAME_TYPE)) {
      LOG.debug("no type provided. defaulting to 'app'");
      return ProcessType.app;
    }
    return ProcessType.fromString(this.params.getFirst(SCOPE_PARAM_NAME_TYPE));
  }

  @JsonIgnore
  public Enum getKind() {
    String kindString = this.params.getFirst(SCOPE_PARAM_NAME_KIND);
    if (kindString == null)
      return null;
    return SliceKind.valueOf(kindString);
  }

  public String getName() {
    return this.params.getFirst(SCOPE_PARAM_NAME_NAME);
  }

  public String getOwner() {
    return this.params.getFirst(SCOPE_PARAM_NAME_OWNER);
  }

  public String getCause() {
    return this.params.getFirst(SCOPE_PARAM_NAME_CAUSE);
  }

  /**
   * Returns null when no text-search is given, unlike getTags, which returns an empty list.
   */
  public List<String> getTextSearch() {
    return this.params.get(SCOPE_PARAM_NAME_TEXT_SEARCH);
  }

  public List<String> getTags() {
    if (!this.params.containsKey(SCOPE_PARAM_NAME_TAG))
      return Collections.emptyList();
    return this.params.get(SCOPE_PARAM_NAME_TAG);
  }

  /**
   * Each value is resolved in order and duplicates are kept; an absent key gives an empty list.
   */
  public Collection<Status> getStatus() {
    Collection<String> stats = this.params.get(SCOPE_PARAM_NAME_STATUS);
    if (stats == null)
      return Collections.emptyList();
    List<Status> statsList = new ArrayList<>();
    for (String stat : stats) {
      statsList.add(Status.resolve(stat));
    }
    return statsList;
  }

  public boolean hasParam(String paramName) {
    return this.params.containsKey(paramName);
  }

  /**
   * The TreeSet sorts and removes duplicates, so ["b","a","b"] yields [a, b]; a new set is built
   * on each call.
   */
  public Set<String> getIDs() {
    Collection<String> ids = this.params.get(SCOPE_PARAM_NAME_ID);
    if (ids == null)
      return Collections.emptySet();
    Set<String> results = new TreeSet<String>();
    results.addAll(ids);
    return results;
  }

  /**
   * All time lookups use only the first value of each parameter and leave parsing to QueryUtils.
   */
  public StatusTime getStatusTime() {
    return QueryUtils.getStatusTime(this.params.getFirst(SCOPE_PARAM_NAME_STATUS_TIME));
  }

  public Instant getTillDate() {
    return QueryUtils.getSinceOrTillDate(this.params.getFirst(SCOPE_PARAM_NAME_STATUS_INTERVAL_TILL));
  }

  public Instant getSinceDate() {
    return QueryUtils.getSinceOrTillDate(this.params.getFirst(SCOPE_PARAM_NAME_STATUS_INTERVAL_SINCE));
  }

  public Interval getBetweenDate() {
    return QueryUtils.getBetweenDate(this.params.getFirst(SCOPE_PARAM_NAME_STATUS_INTERVAL_BETWEEN));
  }

  public Interval getDateInterval() {
    return QueryUtils.getDateInterval(this.params.getFirst(SCOPE_PARAM_NAME_STATUS_INTERVAL_BETWEEN),
        this.params.getFirst(SCOPE_PARAM_NAME_STATUS_INTERVAL_SINCE),
        this.params.getFirst(SCOPE_PARAM_NAME_STATUS_INTERVAL_TILL));
  }

  /**
   * The interval is built from the parsed status-time together with the raw between, since and
   * till strings.
   */
  public StatusInterval getStatusInterval() {
    return QueryUtils.getStatusInterval(QueryUtils.getStatusTime(this.params.getFirst(SCOPE_PARAM_NAME_STATUS_TIME)),
        this.params.getFirst(SCOPE_PARAM_NAME_STATUS_INTERVAL_BETWEEN),
        this.params.getFirst(SCOPE_PARAM_NAME_STATUS_INTERVAL_SINCE),
        this.params.getFirst(SCOPE_PARAM_NAME_STATUS_INTERVAL_TILL));
  }

  /**
   * Returns null when no duration is defined or no duration-period is given; the definition is
   * parsed once for the check and again for the result.
   */
  public DurationPeriod getDurationPeriod() {
    final DurationDef duration = getDurationDef();
    if (DurationDef.NULL.equals(duration) || this.params.get(SCOPE_PARAM_NAME_DURATION_PERIOD) == null)
      return null;
    final Period period = (new PeriodConverter()).convert(this.params.getFirst(SCOPE_PARAM_NAME_DURATION_PERIOD));
    return new DurationPeriod(period, getDurationDef());
  }

  /**
   * Blankness is checked on the first value, but when several values are given the last one is the
   * one converted.
   */
  public DurationInterval getDurationInterval() {
    if (StringUtils.isBlank(this.params.getFirst(SCOPE_PARAM_NAME_DURATION_INTERVAL)))
      return null;
    final List<String> periods = this.params.get(SCOPE_PARAM_NAME_DURATION_INTERVAL);
    Pair<Period, Period> periodPair = new PeriodIntervalConverter().convert(periods.get(periods.size() - 1));
    return new DurationInterval(getDurationDef(), periodPair.getLhs(), periodPair.getRhs());
  }

  /**
   * Splits the first duration value on ":" and converts each token case-insensitively to a
   * StatusTime: no tokens give DurationDef.NULL, one token pairs it with finished as the end, two
   * give begin and end, and three or more throw.
   */
  public DurationDef getDurationDef() {
    final List<StatusTime> def = new ArrayList<>();
    if (StringUtils.isNotBlank(this.params.getFirst(SCOPE_PARAM_NAME_DURATION))) {
      EnumInsensitiveConverter<StatusTime> converter = new EnumInsensitiveConverter<StatusTime>(StatusTime.class, false);
      for (String entry : this.params.getFirst(SCOPE_PARAM_NAME_DURATION).split(":"))
        def.add(converter.convert(entry));

    }
    switch (def.size()) {
      case 0:
        return DurationDef.NULL;
      case 1:
        return new DurationDef(def.get(0), StatusTime.finished);
      case 2:
        return new DurationDef(def.get(0), def.get(1));
      default:
        throw new IllegalArgumentException("duration must have a begin, end, or both.  found: " + def.size() + " arguments");
    }
  }

  /**
   * Groups dotted keys by process type: {"flow.status"=[running], "flow.name"=[x], "limit"=[5]}
   * yields {flow -> {status=[running], name=[x], type=[flow]}}.
   */
  public Map<ProcessType, MultivaluedMap<String, String>> getProcessTypeParametersMap() {
    final Map<ProcessType, MultivaluedMap<String, String>> result = new HashMap<>();
    for (Map.Entry<String, List<String>> entry : this.params.entrySet()) {
      final String[] keyTokens = entry.getKey().split("\\.");
      // Keys without a dot, such as limit, are skipped.
      if (keyTokens.length < 2)
        continue;
      // only the first two key tokens are used; deeper nesting is not supported
      ProcessType pt = ProcessType.fromString(keyTokens[0]);
      // Keys whose first token resolves to undefined are dropped.
      if (!ProcessType.undefined.equals(pt)) {
        MultivaluedMap<String, String> ptMap = result.get(pt) != null ? result.get(pt) : new MultivaluedHashMap();
        ptMap.put(keyTokens[1], entry.getValue());
        // Runs after the nested key is stored, so a "flow.type" entry is overwritten by the type
        // derived from the prefix.
        ptMap.putSingle(SCOPE_PARAM_NAME_TYPE, pt.toString());
        result.put(pt, ptMap);
      }
    }
    return result;
  }

  /**
   * Returns null, not an empty collection, when no counter is given.
   */
  public Collection<String> getCounters() {
    return this.params.get(SCOPE_PARAM_NAME_COUNTER);
  }

  /**
   * Same sorted, deduplicated copy as getIDs, taken from the parent-id values.
   */
  public Set<String> getScopeParentIDs() {
    Collection<String> ids = this.params.get(SCOPE_PARAM_NAME_PARENT_ID);
    if (ids == null)
      return Collections.EMPTY_SET;
    Set<String> results = new TreeSet<String>();
    results.addAll(ids);
    return results;
  }

  public Set<String> getEntityIDs() {
    Collection<String> ids = this.params.get(SCOPE_PARAM_NAME_ENTITY);
    if (ids == null)
      return Collections.EMPTY_SET;
    Set<String> results = new TreeSet<String>();
    results.addAll(ids);
    return results;
  }

  /**
   * Same sorted copy for not-entity values, kept apart from the entity values above.
   */
  public Set<String> getNotEntityIDs() {
    Collection<String> ids = this.params.get(SCOPE_PARAM_NAME_NOT_ENTITY);
    if (ids == null)
      return Collections.EMPTY_SET;
    Set<String> results = new TreeSet<String>();
    results.addAll(ids);
    return results;
  }


  @Override
  public String[] getResultFields() {
    // Relies on verify having stored the fields key when the query was built.
    return this.params.get(SCOPE_PARAM_NAME_FIELDS).toArray(new String[0]);
  }


  public LinkedHashMap<String, Boolean> getSortFieldsMap() {
    return crackSortFields();
  }

  /**
   * Changes only the flag; the stored parameters are not checked against it.
   */
  public void setIDOnly(boolean IDOnly) {
    isIDOnly = IDOnly;
  }


  @Override
  public boolean equals(Object object) {
    if (this == object)
      return true;
    if (!(object instanceof ScopeQueryParameters))
      return false;
    // The superclass state built from from and limit must match before the flag and parameters are
    // compared.
    if (!super.equals(object))
      return false;

    ScopeQueryParameters query = (ScopeQueryParameters) object;
    if (isIDOnly != query.isIDOnly)
      return false;
    return ((params.equals(query.params)));
  }

  @Override
  public int hashCode() {
    return params.hashCode();
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("Query{");
    for (Map.Entry<String, List<String>> entry : params.entrySet()) {
      sb.append(entry.getKey() + "=" + (entry.getValue() != null ? entry.getValue().toString() : "") + ",");
    }
    sb.append("isIDOnly=").append(isIDOnly);
    sb.append('}');
    return sb.toString();
  }


  /**
   * Keyed by the enum name of a process type; the base methods use getType().name(), so callers of
   * the level methods must pass that same form. Each instance starts with empty maps, and the copy
   * constructors don't carry them over.
   */
  Map<String, List<QueryBuilder>> levelBaseQueries = new HashMap<>();
  Map<String, List<FilterBuilder>> levelBaseFilters = new HashMap<>();

  /**
   * When the type has a stored list, that live list is returned, so adding to it changes the
   * query; otherwise a new unstored list is returned and additions to it are lost.
   */
  public List<QueryBuilder> getBaseQueries() {
    return getLevelQueries(getType().name());
  }

  public void addBaseQuery(QueryBuilder query) {
    addLevelQuery(getType().name(), query);
  }

  /**
   * The type is read from the parameters again on each lookup, so changing the type parameter in
   * between would split the lists across keys.
   */
  public void addBaseQueries(List<QueryBuilder> queries) {
    if (levelBaseQueries.get(getType().name()) == null)
      levelBaseQueries.put(getType().name(), new ArrayList<QueryBuilder>());
    levelBaseQueries.get(getType().name()).addAll(queries);
  }

  public List<FilterBuilder> getBaseFilters() {
    return getLevelFilters(getType().name());
  }


  public void addBaseFilter(FilterBuilder filter) {
    addLevelFilter(getType().name(), filter);
  }

  public void addBaseFilters(List<FilterBuilder> filters) {
    if (levelBaseFilters.get(getType().name()) == null)
      levelBaseFilters.put(getType().name(), new ArrayList<FilterBuilder>());
    levelBaseFilters.get(getType().name()).addAll(filters);
  }

  /**
   * Creates the list for a type on first use, so filters added for the same type accumulate in
   * call order.
   */
  public void addLevelFilter(String type, FilterBuilder filter) {
    if (levelBaseFilters.get(type) == null)
      levelBaseFilters.put(type, new ArrayList<FilterBuilder>());
    levelBaseFilters.get(type).add(filter);
  }

  public List<FilterBuilder> getLevelFilters(String type) {
    return levelBaseFilters.get(type) != null ? levelBaseFilters.get(type) : new ArrayList<FilterBuilder>();
  }

  public void addLevelQuery(String type, QueryBuilder query) {
    if (levelBaseQueries.get(type) == null)
      levelBaseQueries.put(type, new ArrayList<QueryBuilder>());
    levelBaseQueries.get(type).add(query);
  }

  /**
   * Same lookup rule as getLevelFilters: the stored list if present, else a fresh empty one that
   * isn't kept.
   */
  public List<QueryBuilder> getLevelQueries(String type) {
    return levelBaseQueries.get(type) != null ? levelBaseQueries.get(type) : new ArrayList<QueryBuilder>();
  }

  /**
   * Only the exact first value "true" counts; "TRUE", "yes" or an absent key all give false.
   */
  public boolean getOrLevels() {
    return "true".equals(this.params.getFirst(PARAM_NAME_OR_LEVELS));
  }

  public boolean getOrLevelNoBase() {
    return "true".equals(this.params.getFirst(PARAM_NAME_OR_LEVELS_NO_BASE));
  }

  /**
   * Same exact "true" check, applied to the include-null-status parameter.
   */
  public boolean includeNullStatus() {
    return "true".equals(this.params.getFirst(SCOPE_PARAM_NAME_STATUS_INCLUDE_NULL));
  }
}
