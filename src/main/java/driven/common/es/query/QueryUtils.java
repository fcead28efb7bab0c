package driven.common.es.query;

import driven.common.cascading.Status;
import driven.common.datamodel.scope.DurationInterval;
import driven.common.datamodel.scope.DurationPeriod;
import driven.common.datamodel.scope.StatusInterval;
import driven.common.datamodel.scope.StatusTime;
import driven.common.util.NattyInstantConverter;
import driven.common.util.NattyIntervalConverter;
import driven.management.schema.ChildSchema;
import driven.management.schema.ProcessSchema;
import driven.management.schema.SliceSchema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.xcontent.support.XContentMapValues;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.index.query.RangeFilterBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.TermsBuilder;
import org.joda.time.Instant;
import org.joda.time.Interval;
import org.joda.time.Period;

/**
 * Builders for the scope and directory searches, their date and text parameters, and the maps
 * their hits are read into. Every make*Filter/Query gives null for an absent criterion, and the
 * must* joins leave nulls out.
 */
public class QueryUtils {
    /** Fields a text search without a field name looks in. */
    public static final String[] DEFAULT_TEXT_SEARCH_FIELDS = {ProcessSchema.Process.id, ProcessSchema.Process.name};
    /** Apps are bound to entities (teams) by Binding child documents. */
    static final String BINDING_TYPE = "Binding";
    static final String BINDING_ENTITY_ID = "entityId";
    private static final String LUCENE_SPECIAL = "\\+-!():^[]\"{}~*?|&/";

    //   T E X T   S E A R C H
    //-------------------------------------------

    /** Several text searches are alternatives: a hit matches any of them. */
    public static QueryBuilder makeQueryStringQuery(List<String> textSearch) {
        if (textSearch == null || textSearch.isEmpty())
            return null;
        BoolQueryBuilder result = QueryBuilders.boolQuery();
        for (String text : textSearch) {
            QueryStringQueryBuilder query = QueryBuilders.queryStringQuery(text);
            for (String field : DEFAULT_TEXT_SEARCH_FIELDS)
                query.field(field);
            if (textSearch.size() == 1)
                return query;
            result.should(query);
        }
        return result;
    }

    public static Query parseQueryStringWithDefaults(String queryString) throws ParseException {
        MultiFieldQueryParser parser = new MultiFieldQueryParser(DEFAULT_TEXT_SEARCH_FIELDS, new KeywordAnalyzer());
        parser.setAllowLeadingWildcard(true);
        return parser.parse(queryString);
    }

    public static int getCountQueryClauses(Query query) {
        return query instanceof BooleanQuery ? ((BooleanQuery) query).clauses().size() : 1;
    }

    /** True when no top level clause is MUST or MUST_NOT. */
    public static boolean checkQueryShouldOnly(Query query) {
        if (query instanceof BooleanQuery)
            for (BooleanClause clause : ((BooleanQuery) query).clauses())
                if (clause.getOccur() != BooleanClause.Occur.SHOULD)
                    return false;
        return true;
    }

    public static Set<String> extractQueryFields(Query query) {
        Set<String> fields = new LinkedHashSet<>();
        addQueryFields(query, fields);
        return fields;
    }

    private static void addQueryFields(Query query, Set<String> fields) {
        if (query instanceof BooleanQuery) {
            for (BooleanClause clause : ((BooleanQuery) query).clauses())
                addQueryFields(clause.getQuery(), fields);
        } else if (query instanceof TermQuery) {
            fields.add(((TermQuery) query).getTerm().field());
        } else if (query instanceof MultiTermQuery) {
            fields.add(((MultiTermQuery) query).getField());
        } else {
            Set<Term> terms = new LinkedHashSet<>();
            query.extractTerms(terms);
            for (Term term : terms)
                fields.add(term.field());
        }
    }

    /**
     * Escapes the query syntax characters of value but the given ones, e.g. escape("a:b*", '*')
     * gives "a\:b*".
     */
    public static String escape(String value, char... keep) {
        String keepChars = new String(keep);
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (LUCENE_SPECIAL.indexOf(c) != -1 && keepChars.indexOf(c) == -1)
                sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }

    //   Q U E R I E S   A N D   F I L T E R S
    //-------------------------------------------

    public static QueryBuilder mustQuery(List<QueryBuilder> base, QueryBuilder... queries) {
        List<QueryBuilder> all = nonNull(base, queries);
        if (all.isEmpty())
            return QueryBuilders.matchAllQuery();
        if (all.size() == 1)
            return all.get(0);
        BoolQueryBuilder result = QueryBuilders.boolQuery();
        for (QueryBuilder query : all)
            result.must(query);
        return result;
    }

    public static FilterBuilder mustFilter(List<FilterBuilder> base, FilterBuilder... filters) {
        List<FilterBuilder> all = nonNull(base, filters);
        if (all.size() < 2)
            return all.isEmpty() ? null : all.get(0);
        BoolFilterBuilder result = FilterBuilders.boolFilter();
        for (FilterBuilder filter : all)
            result.must(filter);
        return result;
    }

    private static <T> List<T> nonNull(List<T> base, T[] more) {
        List<T> result = new ArrayList<>();
        for (T item : base)
            if (item != null)
                result.add(item);
        for (T item : more)
            if (item != null)
                result.add(item);
        return result;
    }

    /**
     * A query string on the one field that takes value as one term (spaces and syntax escaped),
     * so only its wildcards (* and ?) apply.
     */
    public static QueryBuilder makeStringQuery(String field, String value) {
        return value == null ? null : QueryBuilders.queryStringQuery(escape(value, '*', '?').replace(" ", "\\ ")).defaultField(field);
    }

    public static FilterBuilder makeStringFilter(String field, String value) {
        return value == null ? null : FilterBuilders.queryFilter(makeStringQuery(field, value));
    }

    public static QueryBuilder makeTermsQuery(String field, Collection<String> values) {
        return values == null || values.isEmpty() ? null : QueryBuilders.termsQuery(field, values);
    }

    public static FilterBuilder makeTermsFilter(String field, Collection<String> values) {
        return values == null || values.isEmpty() ? null : FilterBuilders.termsFilter(field, values);
    }

    public static FilterBuilder makeIDsFilter(String field, Collection<String> ids) {
        return makeTermsFilter(field, ids);
    }

    public static QueryBuilder makeIDsQuery(String type, Collection<String> ids) {
        return QueryBuilders.idsQuery(type).addIds(ids.toArray(new String[ids.size()]));
    }

    /** Children with a parent, of any level, among the ids. */
    public static FilterBuilder makeParentIDsFilter(Collection<String> parentIds) {
        if (parentIds == null || parentIds.isEmpty())
            return null;
        return FilterBuilders.nestedFilter(ChildSchema.ProcessChild.parents,
                FilterBuilders.termsFilter(ChildSchema.ProcessChild.parentsType.idFull, parentIds));
    }

    public static QueryBuilder makeParentIDsQuery(Collection<String> parentIds) {
        return QueryBuilders.nestedQuery(ChildSchema.ProcessChild.parents,
                QueryBuilders.termsQuery(ChildSchema.ProcessChild.parentsType.idFull, parentIds));
    }

    /** Processes bound to one of entityIDs and to none of notEntityIDs. */
    public static FilterBuilder makeChildEntityIDsFilter(Collection<String> entityIDs, Collection<String> notEntityIDs) {
        FilterBuilder bound = entityIDs.isEmpty() ? null
                : FilterBuilders.hasChildFilter(BINDING_TYPE, FilterBuilders.termsFilter(BINDING_ENTITY_ID, entityIDs));
        FilterBuilder notBound = notEntityIDs.isEmpty() ? null
                : FilterBuilders.notFilter(FilterBuilders.hasChildFilter(BINDING_TYPE, FilterBuilders.termsFilter(BINDING_ENTITY_ID, notEntityIDs)));
        return mustFilter(new ArrayList<FilterBuilder>(), bound, notBound);
    }

    public static FilterBuilder makeProcessKindFilter(Enum kind) {
        return kind == null ? null : FilterBuilders.termFilter(SliceSchema.Slice.kind, kind.toString());
    }

    public static FilterBuilder makeStatusFilter(Collection<Status> status) {
        if (status == null || status.isEmpty())
            return null;
        List<String> names = new ArrayList<>();
        for (Status value : status)
            names.add(value.name());
        return FilterBuilders.termsFilter(ProcessSchema.Process.status, names);
    }

    public static FilterBuilder makeNotNullStatusFilter() {
        return FilterBuilders.existsFilter(ProcessSchema.Process.status);
    }

    /** Since is inclusive, till exclusive; a null bound is open. */
    public static RangeFilterBuilder makeStatusDateFilter(StatusInterval interval) {
        if (interval == null)
            return null;
        return FilterBuilders.rangeFilter(interval.getStatusTime().field)
                .gte(interval.getSince() == null ? null : interval.getSince().getMillis())
                .lt(interval.getTill() == null ? null : interval.getTill().getMillis());
    }

    /** Durations are stored in milliseconds; both bounds are inclusive. */
    public static FilterBuilder makeDurationRangeFilter(DurationInterval interval) {
        if (interval == null)
            return null;
        return FilterBuilders.rangeFilter(interval.getDurationDef().getDurationField())
                .gte(toMillis(interval.getFrom())).lte(toMillis(interval.getTo()));
    }

    private static Long toMillis(Period period) {
        return period == null ? null : period.toDurationFrom(new Instant(0L)).getMillis();
    }

    //   A G G R E G A T I O N S
    //-------------------------------------------

    public static TermsBuilder makeTermsAggregation(String name, String field) {
        return AggregationBuilders.terms(name).field(field);
    }

    public static AbstractAggregationBuilder makeStatisticalAggregation(String name, String field) {
        return AggregationBuilders.extendedStats(name).field(field);
    }

    public static AbstractAggregationBuilder makePeriodHistogramAggregation(String name, String field, DurationPeriod period) {
        return AggregationBuilders.histogram(name).field(field).interval(toMillis(period.getPeriod()));
    }

    //   D A T E S
    //-------------------------------------------

    /** The status time the since/till/between parameters apply to; pending when none is given. */
    public static StatusTime getStatusTime(String name) {
        return StringUtils.isBlank(name) ? StatusTime.pending : StatusTime.valueOf(name.trim().toLowerCase());
    }

    /** Epoch milliseconds, or a date in words ("2 days ago"); null when blank. */
    public static Instant getSinceOrTillDate(String value) {
        if (StringUtils.isBlank(value))
            return null;
        if (StringUtils.isNumeric(value.trim()))
            return new Instant(Long.parseLong(value.trim()));
        return new NattyInstantConverter().convert(value);
    }

    /** Two dates in words, e.g. "june 1 to june 10"; null when blank. */
    public static Interval getBetweenDate(String value) {
        return StringUtils.isBlank(value) ? null : new NattyIntervalConverter().convert(value);
    }

    /** Between wins over since and till; a missing since is the epoch and a missing till now. */
    public static Interval getDateInterval(String between, String since, String till) {
        if (StringUtils.isNotBlank(between))
            return getBetweenDate(between);
        if (StringUtils.isBlank(since) && StringUtils.isBlank(till))
            return null;
        Instant sinceDate = getSinceOrTillDate(since);
        Instant tillDate = getSinceOrTillDate(till);
        return new Interval(sinceDate == null ? new Instant(0L) : sinceDate, tillDate == null ? Instant.now() : tillDate);
    }

    /** Null when no date is given; a bound that is not given stays open. */
    public static StatusInterval getStatusInterval(StatusTime statusTime, String between, String since, String till) {
        if (StringUtils.isNotBlank(between)) {
            Interval interval = getBetweenDate(between);
            return new StatusInterval(statusTime, interval.getStart().toInstant(), interval.getEnd().toInstant());
        }
        if (StringUtils.isBlank(since) && StringUtils.isBlank(till))
            return null;
        return new StatusInterval(statusTime, getSinceOrTillDate(since), getSinceOrTillDate(till));
    }

    //   R E S U L T S
    //-------------------------------------------

    /** Hits of every search, keyed by their keyField value, in hit order. */
    public static LinkedHashMap<String, Map<String, Object>> makeOrderedMapObjectWith(MultiSearchResponse response, String keyField, String[] fields) {
        LinkedHashMap<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (MultiSearchResponse.Item item : response.getResponses())
            makeOrderedMapForItem(result, item, keyField, fields);
        return result;
    }

    /** A failed item adds nothing; a null map is replaced by a new one. */
    public static Map<String, Map<String, Object>> makeOrderedMapForItem(Map<String, Map<String, Object>> map, MultiSearchResponse.Item item, String keyField, String... fields) {
        if (map == null)
            map = new LinkedHashMap<>();
        if (item.isFailure())
            return map;
        return makeOrderedMapForResponse(map, item.getResponse(), keyField, fields);
    }

    /**
     * Each hit becomes a row of the requested source fields it holds (dotted names reach into
     * objects), keyed by its keyField value or, lacking one, its id.
     */
    public static <M extends Map<String, Map<String, Object>>> M makeOrderedMapForResponse(M map, SearchResponse response, String keyField, String[] fields) {
        for (SearchHit hit : response.getHits()) {
            Map<String, Object> source = hit.getSource();
            Map<String, Object> row = new LinkedHashMap<>();
            Object key = source == null ? null : XContentMapValues.extractValue(keyField, source);
            for (String field : fields) {
                Object value = source == null ? null : XContentMapValues.extractValue(field, source);
                if (value != null)
                    row.put(field, value);
            }
            map.put(key == null ? hit.getId() : key.toString(), row);
        }
        return map;
    }

    public static Set<String> getIDsFromResponse(MultiSearchResponse response) {
        Set<String> ids = new LinkedHashSet<>();
        for (MultiSearchResponse.Item item : response.getResponses())
            if (!item.isFailure())
                for (SearchHit hit : item.getResponse().getHits())
                    ids.add(hit.getId());
        return ids;
    }
}
