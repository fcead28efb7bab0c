/*
 * Checks how ScopeQueryParameters reads a multivalued map of request parameters (type, status
 * list, sort fields, paging, status-time interval, duration) and how ScopeQueryFactory turns
 * parameters aimed at other process levels into extra queries. The static query helper builds each
 * instance from alternating key and value strings, so most tests start from the same parsing path.
 * A second construction path, from a process type and IDs, is checked for linking a child query to
 * an ID-only parent.
 */
package driven.common.es.query;

import driven.DrivenException;
import driven.common.cascading.Status;
import driven.common.datamodel.scope.DurationDef;
import driven.common.datamodel.scope.StatusInterval;
import driven.common.datamodel.scope.StatusTime;
import driven.common.es.query.scope.ScopeQueryFactory;
import driven.common.es.query.scope.ScopeQueryParameters;
import driven.common.util.MultivaluedHashMap;
import driven.management.meta.ProcessType;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

/** The parameter rules the scope queries are built on. */
public class ScopeQueryParametersTest {

    /**
     * keyValues must have an even length: a key at each even index, its value right after it.
     * Using add keeps repeated keys, such as the two sort entries below, as separate values of one
     * key.
     */
    static ScopeQueryParameters query(String... keyValues) {
        MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            params.add(keyValues[i], keyValues[i + 1]);
        return new ScopeQueryParameters(params);
    }

    @Test
    public void parsesRequestParameters() {
        // "running,Failed" splits on the comma and matches regardless of case, giving RUNNING then
        // FAILED in that order. The ">status" entry maps status to false while plain "name" maps
        // to true.
        ScopeQueryParameters query = query("type", "flow", "status", "running,Failed", "sort", ">status", "sort", "name",
                "from", "20", "limit", "5", "status-time", "finished", "since", "1000", "till", "2000");
        assertEquals(ProcessType.flow, query.getType());
        assertEquals(Arrays.asList(Status.RUNNING, Status.FAILED), query.getStatus());
        Map<String, Boolean> sort = new LinkedHashMap<>();
        sort.put("status", false);
        sort.put("name", true);
        assertEquals(sort, query.getSortFieldsMap());
        assertEquals(20, query.getResultFrom());
        assertEquals(5, query.getResultSize());
        // No fields parameter is given, so the result fields fall back to DEFAULT_FIELDS.
        assertArrayEquals(ScopeQueryParameters.DEFAULT_FIELDS, query.getResultFields());
        StatusInterval interval = query.getStatusInterval();
        assertEquals(StatusTime.finished, interval.getStatusTime());
        assertEquals(1000L, interval.getSince().getMillis());
        assertEquals(2000L, interval.getTill().getMillis());
        // With no status-time, since or till parameter the interval is null rather than an empty
        // interval.
        assertNull(query("type", "app").getStatusInterval());
    }

    @Test
    public void levelParametersMakeOwnQueries() {
        ScopeQueryParameters query = query("type", "step", "flow.name", "etl");
        // The "flow." prefix files the value under the flow level by its bare name "name". With
        // type step this adds one flow-level query to the step query itself, so makeQueries
        // returns 2.
        assertEquals(Collections.singletonList("etl"), query.getProcessTypeParametersMap().get(ProcessType.flow).get("name"));
        assertEquals(2, ScopeQueryFactory.makeQueries(query).size());
        try {
            // Prefixing the queried level itself ("step." while type is step) is refused with
            // DrivenException.
            ScopeQueryFactory.makeQueries(query("type", "step", "step.name", "etl"));
            fail("explicit parameters of the queried level");
        } catch (DrivenException expected) {
        }
    }

    @Test
    public void childQueryTakesIDsOfIDOnlyParent() {
        ScopeQueryParameters parent = new ScopeQueryParameters(ProcessType.flow, Collections.singletonList("f1"));
        // The child, built from a step query and the ID-only flow parent, takes f1 as its parent
        // ID and records "flow" as its parent-type parameter.
        ScopeQueryParameters children = new ScopeQueryParameters(new ScopeQueryParameters(ProcessType.step), parent);
        assertEquals(Collections.singleton("f1"), children.getScopeParentIDs());
        assertEquals("flow", children.getParams().getFirst("parent-type"));
        try {
            // A parent built without IDs is rejected with IllegalArgumentException.
            new ScopeQueryParameters(new ScopeQueryParameters(ProcessType.step), new ScopeQueryParameters(ProcessType.flow));
            fail("parent must be id only");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void durationNamesBeginAndEnd() {
        // A single status-time name, matched regardless of case, gives a duration from that time
        // to finished.
        assertEquals(new DurationDef(StatusTime.pending, StatusTime.finished), query("duration", "Pending").getDurationDef());
        // A duration-period given without a duration yields a null period.
        assertNull(query("duration-period", "1h").getDurationPeriod());
        try {
            // Three colon-separated names are refused with IllegalArgumentException when the
            // definition is read.
            query("duration", "pending:running:finished").getDurationDef();
            fail("three status times");
        } catch (IllegalArgumentException expected) {
        }
    }
}
