/*
 * Accepts a POSTed stream of JSON PutItem records, optionally gzip-compressed, and writes them
 * through BulkManager. It answers 200, 400 or 503, and the body lists the keys the client need not
 * resend. The upload path runs in order: getInput decodes the body, handleJournal records the
 * items unless a header suppresses it, and insert performs the bulk put. If the whole batch fails
 * validation, insert calls retryItems instead. processBulkResponse sorts each item's outcome,
 * binds app items via BindingService and may trigger an index move, then sendResponse maps the
 * combined status to HTTP. Metrics and the plugin-version cache are static, so they are shared by
 * every request-scoped instance.
 */
package driven.server.rest;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.common.es.client.DrivenBulkResponse;
import driven.common.metrics.Metrics;
import driven.common.util.StringUtil;
import driven.common.util.ThrowableUtil;
import driven.management.protocol.ProtocolServerAction;
import driven.management.protocol.ProtocolToleranceResolutionException;
import driven.management.rest.PutItem;
import driven.server.binding.BindingService;
import driven.server.es.bulk.BulkManager;
import driven.server.es.move.ESBulkMoveResult;
import driven.server.es.move.ESIndexMover;
import driven.server.journal.Journalist;
import driven.server.util.ProtocolToleranceResolver;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.rest.RestStatus;

import static driven.common.util.logging.DrivenLogger.LOG;

/**
 * Receives and processes bulk uploads by clients.
 */
@Path("bulk")
@RequestScoped
@Consumes("application/json")
@Produces("application/json")
public class BulkHandler {

    /**
     * Names under which the metrics below are registered with the server metrics registry.
     */
    public static final String REST_BULK_UPLOAD_REQUESTS_DURATION = "rest.bulk.request.duration";
    public static final String REST_BULK_UPLOAD_REQUESTS_SUCCEEDED = "rest.bulk.request.succeeded";
    public static final String REST_BULK_UPLOAD_REQUESTS_FAILED = "rest.bulk.request.failed";
    public static final String REST_BULK_UPLOAD_REQUESTS_ACTIVE = "rest.bulk.request.active";
    public static final String REST_BULK_UPLOAD_RESPONSE_OK = "rest.bulk.response.ok";
    public static final String REST_BULK_UPLOAD_RESPONSE_RETRY = "rest.bulk.response.retry";
    public static final String REST_BULK_UPLOAD_RESPONSE_NO_RETRY = "rest.bulk.response.noRetry";
    public static final String REST_BULK_UPLOAD_JOURNAL_DURATION = "rest.bulk.journal.duration";
    public static final String REST_BULK_UPLOAD_JOURNAL_SUPPRESSED = "rest.bulk.journal.suppressed";
    public static final String REST_BULK_UPLOAD_JOURNAL_FAILED = "rest.bulk.journal.failed";
    public static final String REST_BULK_ES_PUT_DURATION = "rest.bulk.es.put.duration";
    public static final String REST_BULK_ES_PUT_SUCCEEDED = "rest.bulk.es.put.succeeded";
    public static final String REST_BULK_ES_PUT_EMPTY = "rest.bulk.es.put.empty";
    public static final String REST_BULK_ES_PUT_CORRUPT = "rest.bulk.es.put.corrupt";
    public static final String REST_BULK_ES_PUT_FAILED = "rest.bulk.es.put.failed";
    public static final String REST_BULK_ES_DOCS_PER_PUT_REQUESTS = "rest.bulk.es.put.doc.requested";
    public static final String REST_BULK_ES_DOC_SUCCEEDED = "rest.bulk.es.doc.succeeded";
    public static final String REST_BULK_ES_DOC_FAILED = "rest.bulk.es.doc.failed";
    public static final String REST_BULK_ES_DOC_FAILED_CORRUPT = "rest.bulk.es.doc.failed.corrupt";
    public static final String REST_BULK_ES_DOC_FAILED_UNKNOWN = "rest.bulk.es.doc.failed.unknown";
    public static final String REST_BULK_ES_DOC_FAILED_DISCARDED = "rest.bulk.es.doc.failed.discarded";
    public static final String REST_BULK_ES_DOC_VERSION_CONFLICT = "rest.bulk.es.doc.failed.docVersion.conflicted";
    public static final String REST_BULK_ES_DOC_VERSION_DISCARD = "rest.bulk.es.doc.failed.pluginVersion.discarded";

    /**
     * Static, so every request-scoped handler updates the same timers, meters and counters and the
     * figures cover all requests together.
     */
    private static final Timer UPLOAD_REQUEST_DURATION = Metrics.getServerTimer(REST_BULK_UPLOAD_REQUESTS_DURATION);
    private static final Meter UPLOAD_REQUEST_SUCCEEDED = Metrics.getServerMeter(REST_BULK_UPLOAD_REQUESTS_SUCCEEDED);
    private static final Meter UPLOAD_REQUEST_FAILED = Metrics.getServerMeter(REST_BULK_UPLOAD_REQUESTS_FAILED);
    private static final Counter UPLOAD_REQUEST_ACTIVE = Metrics.getServerCounter(REST_BULK_UPLOAD_REQUESTS_ACTIVE);
    private static final Meter UPLOAD_RESPONSE_OK = Metrics.getServerMeter(REST_BULK_UPLOAD_RESPONSE_OK);
    private static final Meter UPLOAD_RESPONSE_RETRY = Metrics.getServerMeter(REST_BULK_UPLOAD_RESPONSE_RETRY);
    private static final Meter UPLOAD_RESPONSE_NO_RETRY = Metrics.getServerMeter(REST_BULK_UPLOAD_RESPONSE_NO_RETRY);
    private static final Timer JOURNAL_DURATION = Metrics.getServerTimer(REST_BULK_UPLOAD_JOURNAL_DURATION);
    private static final Counter JOURNAL_SUPPRESSED = Metrics.getServerCounter(REST_BULK_UPLOAD_JOURNAL_SUPPRESSED);
    private static final Counter JOURNAL_FAILED = Metrics.getServerCounter(REST_BULK_UPLOAD_JOURNAL_FAILED);
    private static final Timer PUT_REQUEST_DURATION = Metrics.getServerTimer(REST_BULK_ES_PUT_DURATION);
    private static final Meter PUT_REQUEST_SUCCEEDED = Metrics.getServerMeter(REST_BULK_ES_PUT_SUCCEEDED);
    private static final Meter PUT_REQUEST_EMPTY = Metrics.getServerMeter(REST_BULK_ES_PUT_EMPTY);
    private static final Meter PUT_REQUEST_CORRUPT = Metrics.getServerMeter(REST_BULK_ES_PUT_CORRUPT);
    private static final Meter PUT_REQUEST_FAILED = Metrics.getServerMeter(REST_BULK_ES_PUT_FAILED);
    private static final Meter DOCS_PER_PUT_REQUEST = Metrics.getServerMeter(REST_BULK_ES_DOCS_PER_PUT_REQUESTS);
    private static final Meter PUT_DOC_SUCCEEDED = Metrics.getServerMeter(REST_BULK_ES_DOC_SUCCEEDED);
    private static final Meter PUT_DOC_FAILED = Metrics.getServerMeter(REST_BULK_ES_DOC_FAILED);
    private static final Meter PUT_DOC_FAILED_CORRUPT = Metrics.getServerMeter(REST_BULK_ES_DOC_FAILED_CORRUPT);
    private static final Meter PUT_DOC_FAILED_UNKNOWN = Metrics.getServerMeter(REST_BULK_ES_DOC_FAILED_UNKNOWN);
    private static final Meter PUT_DOC_FAILED_DISCARDED = Metrics.getServerMeter(REST_BULK_ES_DOC_FAILED_DISCARDED);
    private static final Meter PUT_DOC_VERSION_CONFLICT = Metrics.getServerMeter(REST_BULK_ES_DOC_VERSION_CONFLICT);
    private static final Meter PUT_DOC_VERSION_DISCARD = Metrics.getServerMeter(REST_BULK_ES_DOC_VERSION_DISCARD);
    /**
     * Sent as the Retry-After header value on every 503 response built by sendResponse.
     */
    private static final int RETRY_AFTER_SECONDS = 10;

    private final BindingService bindingService;
    private final Journalist journalist;
    private final BulkManager bulkManager;
    private final ESIndexMover esIndexMover;
    /**
     * readValues on this reader yields one PutItem per top-level JSON value in the body, so
     * several concatenated objects form one batch.
     */
    private final ObjectReader putItemReader = new ObjectMapper().reader(PutItem.class);

    private ProtocolToleranceResolver protocolToleranceResolver;

    @Inject
    public BulkHandler(BulkManager bulkManager, final BindingService bindingService, final Journalist journalist,
                       ProtocolToleranceResolver protocolToleranceResolver, ESIndexMover esIndexMover) {
        this.bindingService = bindingService;
        this.journalist = journalist;
        this.bulkManager = bulkManager;
        this.protocolToleranceResolver = protocolToleranceResolver;
        this.esIndexMover = esIndexMover;
    }

    /**
     * Increments the active counter on entry and decrements it in the finally block, so the count
     * stays balanced on early returns and exceptions alike. Parse failures give 400 with no keys,
     * and an empty body gives 200 with no keys. Failures in journaling or insert give 503, and the
     * original status of the insert decides everything else.
     */
    @POST
    @Path("/upload")
    public Response upload(@Context HttpHeaders headers, @Context HttpServletRequest request) throws Exception {
        UPLOAD_REQUEST_ACTIVE.inc();
        final Timer.Context uploadTimer = UPLOAD_REQUEST_DURATION.time();
        try {
            final BulkInsertResult bulkInsertResult;
            final List<PutItem> putItems;

            try {
                // readValues parses lazily, so draining it into a list here makes any malformed
                // JSON or broken gzip data fail inside this try and become a client error.
                putItems = Lists.newArrayList(putItemReader.readValues(getInput(request)));

                if (putItems == null || putItems.size() == 0) {
                    PUT_REQUEST_EMPTY.mark();
                    LOG.info("null or zero sized upload");
                    return sendResponse(BulkInsertResult.EMPTY_REQUEST, Collections.emptyList());
                }
            } catch (Throwable throwable) {
                LOG.error("failed to handle incoming upload rest request", throwable);
                // Runs before the fallback response, so anything ThrowableUtil.propagateIfVME
                // rethrows leaves the handler instead of turning into a 400.
                ThrowableUtil.propagateIfVME(throwable);

                PUT_REQUEST_CORRUPT.mark();
                return sendResponse(BulkInsertResult.CLIENT_ERROR, Collections.emptyList());
            }

            try {
                // Journaling comes before the insert, so if it throws nothing is written and the
                // client gets a 503 asking it to retry the whole batch.
                handleJournal(headers, putItems);

                bulkInsertResult = insert(putItems);
            } catch (Throwable throwable) {
                LOG.error("failed to handle es bulk put request", throwable);
                ThrowableUtil.propagateIfVME(throwable);

                return sendResponse(BulkInsertResult.INTERNAL_SERVER_ERROR, putItems);
            }

            return sendResponse(bulkInsertResult, putItems);
        } finally {
            uploadTimer.stop();
            UPLOAD_REQUEST_ACTIVE.dec();
        }
    }

    /**
     * ERROR_CLIENT_RETRY maps to 503 with Retry-After, ERROR_CLIENT_NO_RETRY maps to 400, and OK
     * (the default) maps to 200. Whatever the status, the body is the list of handled keys. The
     * two headers let the client compare counts; for example, 5 items received with 3 keys
     * returned gives X-PutItems-Received 5 and X-PutItems-Processed 3.
     */
    private Response sendResponse(BulkInsertResult bulkInsertResult, List<PutItem> putItems) {
        Response.ResponseBuilder responseBuilder;

        switch (bulkInsertResult.getBulkInsertResultStatus()) {
            case ERROR_CLIENT_RETRY:
                UPLOAD_RESPONSE_RETRY.mark();
                UPLOAD_REQUEST_FAILED.mark();
                responseBuilder = Response.status(Response.Status.SERVICE_UNAVAILABLE).header("Retry-After", RETRY_AFTER_SECONDS);
                break;
            case ERROR_CLIENT_NO_RETRY:
                UPLOAD_RESPONSE_NO_RETRY.mark();
                UPLOAD_REQUEST_FAILED.mark();
                responseBuilder = Response.status(Response.Status.BAD_REQUEST);
                break;
            default:
                UPLOAD_RESPONSE_OK.mark();
                UPLOAD_REQUEST_SUCCEEDED.mark();
                responseBuilder = Response.ok();
        }

        return responseBuilder
            .entity(bulkInsertResult.getIds())
            .header("X-PutItems-Received", putItems.size())
            .header("X-PutItems-Processed", bulkInsertResult.getIds().size())
            .build();
    }

    /**
     * Suppression skips journaling and only bumps a counter. A journal failure is counted and
     * rethrown so upload answers 503. The timer stops in finally whether or not journaling
     * succeeds.
     */
    protected void handleJournal(@Context HttpHeaders headers, List<PutItem> putItems) {
        if (isJournalSuppressed(headers)) {
            JOURNAL_SUPPRESSED.inc();
            return;
        }

        final Timer.Context journalTimer = JOURNAL_DURATION.time();

        try {
            journalist.journal(putItems);
        } catch (Throwable throwable) {
            ThrowableUtil.propagateIfVME(throwable);

            JOURNAL_FAILED.inc();
            // Rethrowing a caught Throwable compiles without a throws clause because the try block
            // can only throw unchecked exceptions.
            throw throwable;
        } finally {
            journalTimer.stop();
        }
    }

    /**
     * Matching is by substring, so any Content-Encoding value containing "gzip" gets a
     * GZIPInputStream; every other value, or no header, gets the raw stream.
     */
    private InputStream getInput(HttpServletRequest request) throws IOException {
        String encoding = request.getHeader("Content-Encoding");
        boolean isGzip = encoding != null && encoding.indexOf("gzip") != -1;

        return isGzip ? new GZIPInputStream(request.getInputStream()) : request.getInputStream();
    }

    /**
     * Marks the document meter with the batch size before the put. A validation failure of the
     * whole batch switches to per-item retries to isolate the bad items. Any other exception gives
     * INTERNAL_SERVER_ERROR (retry, no keys). The timer stops in finally, so it measures only the
     * bulkManager.put call and not the response processing.
     */
    public BulkInsertResult insert(List<PutItem> items) {
        DOCS_PER_PUT_REQUEST.mark(items.size());
        DrivenBulkResponse bulkResponse = null;

        final Timer.Context timeContext = PUT_REQUEST_DURATION.time();
        try {
            bulkResponse = bulkManager.put(items);
        } catch (ActionRequestValidationException arvException) {
            LOG.debug("caught ActionRequestValidationException, retrying items one by one");

            PUT_REQUEST_FAILED.mark();
            return retryItems(items);
        } catch (Exception exception) {
            PUT_REQUEST_FAILED.mark();
            LOG.error("general failure on put() call", exception);

            return BulkInsertResult.INTERNAL_SERVER_ERROR;
        } finally {
            timeContext.stop();
        }

        final BulkInsertResult insertResult = processBulkResponse(items, bulkResponse);
        if (LOG.isDebugEnabled() && insertResult.getBulkInsertResultStatus() != BulkInsertResultStatus.OK) {
            LOG.debug("bulk insert failure: {}", insertResult.getBulkInsertResultStatus());
        }
        return insertResult;
    }

    /**
     * Puts each item on its own, so one invalid item no longer sinks the whole batch. The status
     * starts at ERROR_CLIENT_NO_RETRY and can only be raised to ERROR_CLIENT_RETRY, so this path
     * never returns OK. A request that lands here gets a 400 unless some item needs a retry, in
     * which case it gets a 503.
     */
    private BulkInsertResult retryItems(List<PutItem> items) {
        BulkInsertResultStatus bulkInsertResultStatus = BulkInsertResultStatus.ERROR_CLIENT_NO_RETRY;
        List<String> ids = new ArrayList<>();

        for (PutItem item : items) {
            try {
                final List<PutItem> itemAsList = Lists.newArrayList(item);
                final DrivenBulkResponse bulkResponse = bulkManager.put(itemAsList);
                final BulkInsertResult bulkInsertResult = processBulkResponse(itemAsList, bulkResponse);

                ids.addAll(bulkInsertResult.getIds());
                // Only a retry status is carried over. A per-item OK or NO_RETRY leaves the
                // running status as it is, and the keys are collected either way.
                if (bulkInsertResult.getBulkInsertResultStatus() == BulkInsertResultStatus.ERROR_CLIENT_RETRY) {
                    bulkInsertResultStatus = bulkInsertResult.getBulkInsertResultStatus();
                }
            } catch (ActionRequestValidationException arvException) {
                // An item that still fails validation alone is counted as corrupt, and its key is
                // reported as handled, like the permanent 4xx failures in processBulkResponse.
                PUT_DOC_FAILED_CORRUPT.mark();
                ids.add(item.getMapKey());
            } catch (Exception exception) {
                // Any other failure marks the whole result as retryable. The item's key is not
                // added, and the exception is not logged.
                bulkInsertResultStatus = BulkInsertResultStatus.ERROR_CLIENT_RETRY;
            }
        }

        return new BulkInsertResult(bulkInsertResultStatus, ids);
    }

    /**
     * Pairs each bulk item response with the input item at the same position, so it relies on
     * responses coming back in request order and count. For example, if A succeeds, B gets 409 and
     * C gets 503, the results are [A, B] and the status is ERROR_CLIENT_RETRY. A is bound if it is
     * an app, B is discarded as a version conflict, and C is left out so the client resends it.
     */
    private BulkInsertResult processBulkResponse(List<PutItem> items, DrivenBulkResponse bulkResponse) {
        // findApps also counts discarded plugin versions, but it does not remove those items from
        // the list, so positional matching still lines up.
        final Map<String, PutItem> appItems = findApps(items);
        final List<String> results = new ArrayList<>();
        BulkInsertResultStatus bulkInsertResultStatus = BulkInsertResultStatus.OK;
        BulkItemResponse firstConflictItemResponse = null;
        int countVersionConflicts = 0, position = 0;
        // The app key list is joined only when the first failure is logged; "[unavailable]" is
        // logged when the batch has no apps.
        String appKeys = appItems.isEmpty() ? "[unavailable]" : null;
        // Holds every item whose response failed. These are kept out of the index move, and an
        // empty set is the condition for marking the request as a successful put.
        Set<PutItem> problematicItems = new HashSet<>();

        for (final BulkItemResponse bulkItemResponse : bulkResponse.getBulkResponse().getItems()) {
            final PutItem matchingPutItem = items.get(position++);

            if (bulkItemResponse.isFailed()) {
                problematicItems.add(matchingPutItem);
                PUT_DOC_FAILED.mark();
                RestStatus restStatus = bulkItemResponse.getFailure().getStatus();

                if (appKeys == null) {
                    appKeys = StringUtil.join(appItems.keySet(), ",");
                }

                LOG.error("es bulk item put failure {}, response: {}, writing item index: {}, type: {}, sub-type: {}, key: {}, app: {}",
                        bulkItemResponse.getFailureMessage(), restStatus.name(), bulkItemResponse.getIndex(), bulkItemResponse.getType(),
                        matchingPutItem.getType(), bulkItemResponse.getId(), appKeys);

                if (LOG.isDebugEnabled()) {
                    LOG.debug("es bulk item put failure {}, response: {}, writing item index: {}, type: {}, sub-type: {}, key: {}, , app: {}, value: {}",
                            bulkItemResponse.getFailureMessage(), restStatus.name(), bulkItemResponse.getIndex(), bulkItemResponse.getType(),
                            matchingPutItem.getType(), bulkItemResponse.getId(), appKeys, matchingPutItem.getValue());
                }

                // 4xx failures other than 429 and 404 are treated as permanent: the key is
                // reported as handled and the item is dropped. 5xx failures, 429 and 404 fall into
                // the retry branch.
                if (restStatus.getStatus() >= 400 && restStatus.getStatus() < 500
                        && !restStatus.equals(RestStatus.TOO_MANY_REQUESTS)
                        && !restStatus.equals(RestStatus.NOT_FOUND)) {
                    // Conflicts are only tallied here, and a single summary warning is logged
                    // after the loop instead of one per document.
                    if (restStatus.equals(RestStatus.CONFLICT)) {
                        ++countVersionConflicts;
                        if (firstConflictItemResponse == null) {
                            firstConflictItemResponse = bulkItemResponse;
                        }

                        PUT_DOC_VERSION_CONFLICT.mark();

                    }

                    // ERROR_CLIENT_RETRY is sticky: a later permanent failure never downgrades a
                    // retry status already set by an earlier item.
                    if (bulkInsertResultStatus != BulkInsertResultStatus.ERROR_CLIENT_RETRY) {
                        bulkInsertResultStatus = BulkInsertResultStatus.ERROR_CLIENT_NO_RETRY;
                    }

                    PUT_DOC_FAILED_DISCARDED.mark();
                    results.add(matchingPutItem.getMapKey());
                } else {
                    // The continue skips the app binding below, so an item that will be resent is
                    // not bound yet.
                    bulkInsertResultStatus = BulkInsertResultStatus.ERROR_CLIENT_RETRY;
                    PUT_DOC_FAILED_UNKNOWN.mark();
                    continue;
                }
            } else {
                results.add(matchingPutItem.getMapKey());

                PUT_DOC_SUCCEEDED.mark();
            }

            // Binds only when the response's document id matches an app item key, passing the
            // index the document was actually written to.
            if (appItems.containsKey(bulkItemResponse.getId())) {
                bindingService.bind(appItems.get(bulkItemResponse.getId()).getKey(), appItems.get(bulkItemResponse.getId()).getApiKey(), bulkItemResponse.getIndex());
            }
        }

        // only process index move if no retryable failure has occurred so far
        if (bulkInsertResultStatus != BulkInsertResultStatus.ERROR_CLIENT_RETRY) {
            // handleIndexMove may remove keys from results in place when their move fails, so the
            // returned key list shrinks accordingly.
            BulkInsertResultStatus moveStatus = handleIndexMove(bulkResponse, problematicItems, results);

            if (moveStatus == BulkInsertResultStatus.ERROR_CLIENT_RETRY) {
                bulkInsertResultStatus = BulkInsertResultStatus.ERROR_CLIENT_RETRY;
            }
        }

        if (countVersionConflicts > 0) {
            // firstConflictItemResponse is set whenever the counter was incremented, so it is
            // non-null here.
            LOG.warn("bulk request got {} version conflicts, first found: VersionConflictEngineException: {}", countVersionConflicts, firstConflictItemResponse.getFailureMessage());
        }

        // Checks only the bulk put outcome; a failed index move does not add to problematicItems,
        // so it does not stop this meter being marked.
        if (problematicItems.isEmpty()) {
            PUT_REQUEST_SUCCEEDED.mark();
        }

        return new BulkInsertResult(bulkInsertResultStatus, results);
    }

    /**
     * Acts only when the bulk response reports items to move, and never moves items that failed in
     * the put. If any move does not succeed, its key is removed from the caller's results list and
     * ERROR_CLIENT_RETRY is returned. An IOException also returns ERROR_CLIENT_RETRY but leaves
     * results unchanged.
     */
    private BulkInsertResultStatus handleIndexMove(DrivenBulkResponse bulkResponse, Set<PutItem> problematicPutItems, List<String> results) {
        if (bulkResponse.hasPutItemsToMove()) {
            try {
                List<PutItem> putItemsToMove = findMovablePutItems(bulkResponse, problematicPutItems);
                ESBulkMoveResult esBulkMoveResult = esIndexMover.move(putItemsToMove);

                if (esBulkMoveResult.hasFailures()) {
                    for (ESBulkMoveResult.MoveResult moveResult : esBulkMoveResult.getEsMoveResults()) {
                        if (moveResult.getStatus() != ESBulkMoveResult.MoveStatus.SUCCESS) {
                            // List.remove(Object) drops only the first occurrence of the key, so
                            // with duplicate keys in a batch one entry would remain.
                            results.remove(moveResult.getMapKey());
                        }
                    }

                    return BulkInsertResultStatus.ERROR_CLIENT_RETRY;
                }
            } catch (IOException exception) {
                LOG.error("problem during index move", exception);
                return BulkInsertResultStatus.ERROR_CLIENT_RETRY;
            }
        }

        return BulkInsertResultStatus.OK;
    }

    /**
     * Keeps the move candidates in their original order, filtered against the failed-item set
     * using PutItem equality.
     */
    private List<PutItem> findMovablePutItems(DrivenBulkResponse bulkResponse, Set<PutItem> problematicPutItems) {
        List<PutItem> items = new ArrayList<>();

        for (PutItem item : bulkResponse.getPutItemsToMove()) {
            if (!problematicPutItems.contains(item)) {
                items.add(item);
            }
        }

        return items;
    }

    /**
     * Builds a map from key to item for app items only, sorted by key in the TreeMap; if two app
     * items share a key, the later one wins. Items whose plugin version resolves to discard are
     * counted as failed and skipped, so they are never bound.
     */
    private Map<String, PutItem> findApps(List<PutItem> items) {
        final Map<String, PutItem> appItems = new TreeMap<>();

        for (final PutItem item : items) {
            // first check whether this plugin version should be discarded
            if (getProtocolToleranceServerAction(item) == ProtocolServerAction.discard) {
                PUT_DOC_VERSION_DISCARD.mark();
                PUT_DOC_FAILED.mark();

                // The warning is logged only when the version is not already cached. Each discard
                // refreshes the ten-minute access expiry, so the warning repeats only after a
                // version has gone unseen for ten minutes.
                if (!pluginVersionTTLCache.asMap().containsKey(item.getPluginVersion())) {
                    LOG.warn("protocol tolerance for plugin version '{}' set to {}", item.getPluginVersion(), ProtocolServerAction.discard);
                }

                pluginVersionTTLCache.put(item.getPluginVersion(), ProtocolServerAction.discard);
                continue;
            }

            if (item.isApp()) {
                appItems.put(item.getKey(), item);
            }
        }

        return appItems;
    }

    /**
     * If resolution throws, the error is logged and the resolver's default server action is used,
     * so every item still receives an action.
     */
    protected ProtocolServerAction getProtocolToleranceServerAction(PutItem item) {
        try {
            return protocolToleranceResolver.getProtocolTolerance(item.getPluginVersion()).getServerAction();
        } catch (ProtocolToleranceResolutionException exception) {
            LOG.error("{}", exception);

            ProtocolServerAction action = protocolToleranceResolver.getDefaultServerAction();
            LOG.warn("using default protocol tolerance server action '{}'", action);
            return action;
        }
    }

    /**
     * Static, so all request-scoped handlers share it; in this class its only job is to limit how
     * often the discard warning is logged.
     */
    static final Cache<String, ProtocolServerAction> pluginVersionTTLCache = CacheBuilder.newBuilder()
            .expireAfterAccess(10, TimeUnit.MINUTES)
            .build();

    /**
     * Suppressed only when the header is present and Boolean.valueOf reads it as true, which
     * ignores case. A value such as "yes" or "1", or null headers, leaves journaling on.
     */
    protected boolean isJournalSuppressed(HttpHeaders headers) {
        return headers != null && headers.getRequestHeaders().containsKey("X-Suppress-Journaling")
                && Boolean.valueOf(headers.getRequestHeaders().getFirst("X-Suppress-Journaling"));
    }

    /**
     * Pairs an outcome status with the keys the client need not resend. The shared constants hold
     * Collections.emptyList, which cannot be modified, so code must not add keys to a result's
     * list in place.
     */
    static class BulkInsertResult {

        public static final BulkInsertResult INTERNAL_SERVER_ERROR = new BulkInsertResult(
                BulkInsertResultStatus.ERROR_CLIENT_RETRY, Collections.emptyList()
        );

        public static final BulkInsertResult CLIENT_ERROR = new BulkInsertResult(
                BulkInsertResultStatus.ERROR_CLIENT_NO_RETRY, Collections.emptyList()
        );

        public static final BulkInsertResult EMPTY_REQUEST = new BulkInsertResult(
                BulkInsertResultStatus.OK, Collections.emptyList()
        );

        private BulkInsertResultStatus bulkInsertResultStatus;
        private List<String> ids;

        public BulkInsertResult(BulkInsertResultStatus bulkInsertResultStatus, List<String> ids) {
            this.bulkInsertResultStatus = bulkInsertResultStatus;
            this.ids = ids;
        }

        public BulkInsertResultStatus getBulkInsertResultStatus() {
            return bulkInsertResultStatus;
        }

        public List<String> getIds() {
            return ids;
        }

    }

    /**
     * sendResponse maps these statuses to HTTP codes: OK to 200, ERROR_CLIENT_RETRY to 503 with
     * Retry-After, and ERROR_CLIENT_NO_RETRY to 400.
     */
    static enum BulkInsertResultStatus {

        OK,
        ERROR_CLIENT_RETRY,
        ERROR_CLIENT_NO_RETRY,

    }

}
