/*
 * Finds the failure record that best explains a failed app, flow or step run and attaches its
 * details to result maps that a renderer has already built. appendAllFailureDetails collects the
 * ids of failed steps. It then calls appendOverallFailure for the root entry, and
 * getMostRelevantFailure once per id for the child entries. getMostRelevantFailure walks the
 * ProcessType hierarchy from the root downward and calls getFailureDetail at each level. That
 * method pages through a scope query filtered by includeFailureFields, keeps the earliest-finished
 * failed record and passes it through parseTrace. The instance holds only DebugFlags, which choose
 * between parsed and raw traces and whether the winning level is reported.
 */
package driven.common.datamodel.render;

import com.google.common.collect.Lists;

import driven.common.cascading.Status;
import driven.common.datamodel.errors.FailureDetail;
import driven.common.es.client.core.ESScopeClient;
import driven.common.es.query.ScopeQuery;
import driven.common.es.response.Result;
import driven.common.util.DebugFlags;
import driven.common.util.MultivaluedHashMap;
import driven.common.util.ThrowableUtil;
import driven.common.util.logging.DrivenLogger;
import driven.management.json.diagnostics.Diagnostics;
import driven.management.json.diagnostics.DiagnosticsParser;
import driven.management.meta.ProcessType;
import driven.management.meta.ScopeTarget;
import driven.management.meta.SliceKind;
import driven.management.schema.AppSchema;
import driven.management.schema.FlowSchema;
import driven.management.schema.ProcessSchema;
import driven.management.schema.SliceSchema;
import driven.management.scope.ScopeMeta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.common.collect.Sets;

public class FailureRenderer {

    /**
     * Key in combinedResults that names the ProcessType level whose failure was chosen; it is
     * written only when showExceptionResolution is set.
     */
    public static final String FAILURE_PROCESS_ATTRIB = "failureProcess";
    /**
     * Key for failure details: the root entry gets the parsed failure map, while child step or
     * flow maps get the whole FailureDetail.
     */
    public static final String FAILURE_DETAIL_ATTRIB = "failureDetail";

    /**
     * Stays DebugFlags.DEFAULT when the constructor is given null, so later reads of the flags
     * need no null check.
     */
    protected DebugFlags debugFlags = DebugFlags.DEFAULT;

    protected FailureRenderer(DebugFlags debugFlags) {
        if (debugFlags != null) {
            this.debugFlags = debugFlags;
        }
    }

    /**
     * Expects stepsResult values to be maps readable as ScopeMeta, and combinedResults to already
     * hold the root entry and child lists that get written into. The two phases run in separate
     * try blocks, so a failure while building the overall detail still lets child details be
     * attached for whatever ids were collected before it.
     */
    protected void appendAllFailureDetails(ESScopeClient client,
                                           String appId, ProcessType processType, Result stepsResult, Map<String, Object> combinedResults) {
        Set<String> failedIds = new HashSet<>();
        try {
            for (Object o : stepsResult.getResult().values()) {
                ScopeMeta scopeMeta = new ScopeMeta((Map) o);
                // Only steps whose status string equals FAILED are collected, and a duplicate id
                // collapses into the set.
                if (Status.FAILED.toString().equals(scopeMeta.getStringAttribute(ProcessSchema.Process.status))) {
                    // step failed.
                    String failedItemId = scopeMeta.getStringAttribute(ProcessSchema.Process.id);
                    failedIds.add(failedItemId);
                }
            }
            // Returning inside the try also skips the child phase below, since there is nothing to
            // look up.
            if (failedIds.size() == 0) {
                DrivenLogger.LOG.error("no failed ids available to look up details");
                return;
            }

            appendOverallFailure(client, processType, appId, failedIds, combinedResults);

        } catch (Throwable throwable) {
            ThrowableUtil.propagateIfVME(throwable);
            DrivenLogger.LOG.error("unable to process failure reporting. for app: {}, current results: {} ", appId, combinedResults, throwable);
        }

        try {
            // Each failed id is resolved on its own with a one-element set, so each child gets the
            // deepest failure beneath it alone. A null detail is stored when no level yields
            // failure contents.
            Map<String, FailureDetail> failuresForChildren = new HashMap<>();
            for (String failureId : failedIds) {
                FailureDetail failureDetail = getMostRelevantFailure(client, processType, appId, Sets.newHashSet(failureId));
                failuresForChildren.put(failureId, failureDetail);
            }
            appendChildFailures(processType, failuresForChildren, combinedResults);
        } catch (Throwable throwable) {
            ThrowableUtil.propagateIfVME(throwable);
            DrivenLogger.LOG.error("unable to process children failure reporting. for app: {}, current results: {} ", appId,
                    combinedResults, throwable);
        }
    }

    // assumes that the render basics are complete and collection has been started..
    private void appendChildFailures(
            ProcessType processType,
            Map<String, FailureDetail> failuresForChildren,
            Map<String, Object> combinedResults) {

        // The map is empty only when no id was collected, for example when the first phase threw
        // before adding any.
        if (failuresForChildren.size() == 0) {
            DrivenLogger.LOG.error("child failures found but render process has not yet added children.");
            return;
        }

        // For an app, failures go on matching entries of the "allSteps" result and on each
        // "flowList" entry whose child id list contains a failed id. Both lists must already
        // exist; otherwise the casts or lookups throw and the caller logs it.
        if (processType == ProcessType.app) {
            Map<String, Map<String, Object>> allSteps = (Map<String, Map<String, Object>>)combinedResults.get("allSteps");
            Collection<Map<String, Object>> allStepschildResults = (Collection<Map<String, Object>>)allSteps.get("result");

            for (Map<String, Object> curStep : allStepschildResults) {
                String stepId = (String)curStep.get(ProcessSchema.Process.id);
                if (failuresForChildren.containsKey(stepId)) {
                    curStep.put(FAILURE_DETAIL_ATTRIB, failuresForChildren.get(stepId));
                }
            }

            Map<String, Map<String, Object>> flowList = (Map<String, Map<String, Object>>)combinedResults.get("flowList");
            Collection<Map<String, Object>> flowListchildResults = (Collection<Map<String, Object>>)flowList.get("result");

            for (Map<String, Object> curStep : flowListchildResults) {
                List<String> childIds = (List<String>)curStep.get(FlowSchema.Flow.childrenType.idFull);
                // When several children of one flow failed, each match overwrites the last, so the
                // flow keeps the detail of the last failed child in its list.
                for (String curId : childIds) {
                    if (failuresForChildren.containsKey(curId)) {
                        curStep.put(FAILURE_DETAIL_ATTRIB, failuresForChildren.get(curId));
                    }
                }
            }
        }
        else if (processType == ProcessType.flow || processType == ProcessType.step) {
            // Flow and step renders keep their children as a plain list under "steps", with no
            // "result" wrapper.
            List<Map<String, Object>> childResults = (List<Map<String, Object>>)combinedResults.get("steps");
            for (Map<String, Object> curStep : childResults) {
                String stepId = (String)curStep.get(ProcessSchema.Process.id);
                if (failuresForChildren.containsKey(stepId)) {
                    curStep.put(FAILURE_DETAIL_ATTRIB, failuresForChildren.get(stepId));
                }
            }
        }
        else {
            DrivenLogger.LOG.error("unsupported: processing child errors of {}", processType);
        }
    }

    /**
     * The entry combinedResults.get(rootProcessType.name()) must already be a Map. Only the parsed
     * contents are stored there, unlike child entries, which get the whole FailureDetail.
     */
    public void appendOverallFailure(ESScopeClient client,
                                     ProcessType rootProcessType, String appId, Set<String> failedIds, Map<String, Object> combinedResults) {
        FailureDetail failureDetail = getMostRelevantFailure(client, rootProcessType, appId, failedIds);
        if (failureDetail != null) {
            ((Map)combinedResults.get(rootProcessType.name())).put(FAILURE_DETAIL_ATTRIB, failureDetail.failureContents);
            if (debugFlags.showExceptionResolution) {
                combinedResults.put(FAILURE_PROCESS_ATTRIB, failureDetail.failureLevel.name());
            }
        }
    }

    protected FailureDetail getMostRelevantFailure(ESScopeClient client,
            ProcessType rootProcessType, String appId, Set<String> failedIds) {

        // A missing or undefined root type is treated as app, so the walk covers the whole
        // hierarchy.
        ProcessType curProcessType = rootProcessType;
        if (curProcessType == null || curProcessType == ProcessType.undefined) {
            curProcessType = ProcessType.app;
        }

        FailureDetail assignedFailureDetail = null;
        // Each pass queries one level, then moves to getChild(). A level whose detail has failure
        // contents replaces any earlier one, so the result is the last such level before
        // getChild() returns null, or null if no level had contents.
        do {
            // the deepest level with failure contents wins
            FailureDetail candidateFailureDetail = getFailureDetail(client, appId, failedIds, curProcessType);
            if (candidateFailureDetail.hasFailureContents()) {
                assignedFailureDetail = candidateFailureDetail;
            }
            curProcessType = curProcessType.getChild();
        } while (curProcessType != null);

        return assignedFailureDetail;
    }

    // returns null for a missing or unsupported process type
    protected FailureDetail getFailureDetail(ESScopeClient client, String appId, Set<String> failedIds, ProcessType processType) {
        if (processType == null) {
            DrivenLogger.LOG.error("can't get detail without ProcessType");
            return null;
        }
        // Filters depend on the level. Slice and node records are found through the failed ids as
        // parents, using the grandparent type for slices and the parent type for nodes. Flow and
        // step records are found through the app id as parent, and the app record by its own id.
        MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<>();
        queryParams.add(ScopeTarget.TYPE.toString(), processType.toString());
        if (ProcessType.slice == processType) {
            queryParams.add("parent-id", StringUtils.join(failedIds, ","));
            queryParams.add("parent-type", processType.getParent().getParent().toString());
        }
        else if (ProcessType.node == processType) {
            queryParams.add("parent-id", StringUtils.join(failedIds, ","));
            queryParams.add("parent-type", processType.getParent().toString());
        }
        else if (ProcessType.flow == processType) {
            queryParams.add("parent-id", appId);
            queryParams.add("parent-type", processType.getParent().toString());
        }
        else if (ProcessType.app == processType) {
            queryParams.add(ProcessSchema.Process.id, appId);
        }
        else if (ProcessType.step == processType) {
            queryParams.add("parent-id", appId);
            queryParams.add("parent-type", processType.getParent().toString());
        }
        else {
            DrivenLogger.LOG.error("don't know how to find errors for ProcessType:{}", processType);
            return null;
        }

        queryParams = includeFailureFields(queryParams);

        // total starts at pageSize so the loop runs at least once; after each page it becomes the
        // reported total. For example, a total of 25000 fetches pages at from 0, 10000 and 20000,
        // then stops at 30000.
        int from = 0;
        int pageSize = 10000;
        long total = pageSize;
        queryParams.add("limit", Integer.toString(pageSize));
        Map<String, Object> resultFailed = null;
        FailureDetail retVal = null;
        while (from < total) {
            // putSingle replaces the previous offset rather than adding a second "from" value.
            queryParams.putSingle("from", Integer.toString(from));
            Result failureQueryDetail = ScopeQuery.executeListQueryFromParams(client, queryParams);
            total = failureQueryDetail.getTotalSize();
            from += pageSize;
            for (Map<String, Object> processData : failureQueryDetail.getResult().values()) {
                if (Status.FAILED.name().equals(processData.get(ProcessSchema.Process.status))) {
                    if (resultFailed == null) {
                        resultFailed = processData;
                    }
                    else {
                        // Among failed records, the smallest finishedTime wins, which is the first
                        // failure in time; on a tie the record seen first is kept. Every compared
                        // record must carry a numeric finishedTime.
                        if (((Number)processData.get(ProcessSchema.Process.finishedTime)).longValue() < ((Number) resultFailed.get(ProcessSchema.Process.finishedTime)).longValue()) {
                            resultFailed = processData;
                        }
                    }
                }
            }
        }

        // A FailureDetail is returned even when no failed record was found; its contents are then
        // null.
        retVal = new FailureDetail();
        retVal.failureLevel = processType;
        // By default the record goes through parseTrace; useOldStacktrace stores the raw record
        // instead.
        if (!debugFlags.useOldStacktrace) {
            retVal.failureContents = parseTrace(resultFailed);
        }
        else {
            retVal.failureContents = resultFailed;
        }

        return retVal;
    }

    /**
     * Rewrites the record in place and returns it. Returns null when the input is null or when the
     * record ends without a trace value.
     */
    protected Map<String, Object> parseTrace(Map<String, Object> processData) {
        if (processData == null) {
            return null;
        }

        // String.valueOf turns a missing kind into "null", so SliceKind.isTez always receives a
        // string.
        boolean isTez = SliceKind.isTez(String.valueOf(processData.get(SliceSchema.Slice.kind)));

        try {
            if (processData.containsKey(SliceSchema.Slice.trace)) {
                ArrayList<String> errorCause = (ArrayList<String>) processData.get(SliceSchema.Slice.trace);
                if (errorCause != null && errorCause.size() != 0 ) {
                    if (isTez) {
                        // For Tez records the trace lines are parsed as diagnostics, and the list
                        // is replaced by the parsed diagnostics when the parse yields them.
                        Diagnostics diagnostics = DiagnosticsParser.parse(errorCause.toArray(new String[errorCause.size()]));
                        if ( (diagnostics != null) && (diagnostics.diagnostics != null)) {
                            errorCause = Lists.newArrayList(diagnostics.diagnostics);
                        }
                    }
                    else {
                        // String.valueOf never yields null, so the check below always passes. A
                        // name that splits on "_" into exactly five parts gives its fifth part as
                        // the attempt id, e.g. "a_b_c_d_e" gives "e".
                        String taskId = String.valueOf(processData.get(ProcessSchema.Process.name));
                        if (taskId != null) {
                            String[] taskParts = taskId.split("_");
                            if (taskParts.length == 5) {
                                processData.put(SliceSchema.Slice.attemptsType.attemptID, taskParts[4]);
                            }
                        }
                    }
                }
                else {
                    // With an empty or null trace, the throwable is used unless its message
                    // contains "please see cluster logs". In that case its trace becomes the
                    // trace, its message becomes failedCause and the name is cleared.
                    if (processData.containsKey(ProcessSchema.Process.throwable) && (processData.get(ProcessSchema.Process.throwable) != null)) {
                        String message = String.valueOf(((Map<String, Object>) processData.get(ProcessSchema.Process.throwable)).get("message"));
                        if (message != null && !message.contains("please see cluster logs")) {
                            errorCause = (ArrayList<String>) (((Map<String, Object>) processData.get(ProcessSchema.Process.throwable)).get("trace"));
                            processData.put(AppSchema.App.failedCause, message);
                            processData.put(ProcessSchema.Process.name, null);
                        }
                    }
                }
                // Reached only when the record had a trace key to begin with; records without one
                // fall through to the null return below.
                processData.put(ProcessSchema.Process.trace, errorCause);
            }
        }
        catch (Exception e) {
            // A cast or parse problem is logged, and the record is still judged by its trace value
            // below.
            DrivenLogger.LOG.error("unable to extract trace", e);
        }

        if (!(processData.containsKey(SliceSchema.Slice.trace)) || processData.get(SliceSchema.Slice.trace) == null ) {
            return null;
        }
        return processData;
    }

    /**
     * Adds a FAILED status filter plus the fields that parseTrace and the earliest-failure choice
     * read, then returns the same mutated map.
     */
    public MultivaluedMap<String, String> includeFailureFields(MultivaluedMap<String, String> queryParams) {
        queryParams.add(ProcessSchema.Process.status, Status.FAILED.toString());
        queryParams.add("fields", ProcessSchema.Process.name);
        queryParams.add("fields", AppSchema.App.failedCause);
        queryParams.add("fields", SliceSchema.Slice.trace);
        queryParams.add("fields", SliceSchema.Slice.failedMethodLocation);
        queryParams.add("fields", ProcessSchema.Process.finishedTime);
        queryParams.add("fields", ProcessSchema.Process.status);
        queryParams.add("fields", ProcessSchema.Process.throwable);
        queryParams.add("fields", SliceSchema.Slice.kind);
        return queryParams;
    }
}
