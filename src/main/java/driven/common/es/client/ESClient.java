/*
 * Runs blocking Elasticsearch searches against the alias of one time-based index type. The
 * constructor reads the Client and IndexManager from an ESClientProvider once, while indexAlias
 * asks the IndexManager again on every call. Single searches go through executeQuery or
 * executeAction, and batches go through a multi-search built by createSearch. Each execution
 * blocks on actionGet and is timed by static timers shared by all instances. Query JSON and hit
 * counts are logged only at debug level. The executeAction variants turn a lost connection into
 * HostNotFoundException and other Elasticsearch errors into DrivenException.
 */
package driven.common.es.client;

import com.codahale.metrics.Timer;
import com.google.common.collect.Lists;

import driven.DrivenException;
import driven.common.HostNotFoundException;
import driven.common.es.index.IndexManager;
import driven.common.es.index.TimeBasedIndex;
import driven.common.es.query.QuerySearch;
import driven.common.metrics.Metrics;
import driven.common.util.logging.DrivenLogger;
import driven.management.meta.ProcessType;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ListenableActionFuture;
import org.elasticsearch.action.search.MultiSearchRequestBuilder;
import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHits;

public class ESClient implements NetworkClient {
    public static final int ID_LENGTH = 32;
    /**
     * Static, so all instances record into the same two timers; the single timer covers
     * executeQuery only and the multi timer covers every executeAction variant.
     */
    private static Timer SINGLE_REQUEST_TIMER = Metrics.getServerTimer("client.es.single.requests");
    private static Timer MULTI_REQUEST_TIMER = Metrics.getServerTimer("client.es.multi.requests");

    protected ESClientProvider esClientProvider;
    protected TimeBasedIndex.IndexType indexType;
    protected Client client;
    protected IndexManager indexManager;

    public ESClient(ProcessType indexType, ESClientProvider esClientProvider) {
        // Maps the process type to its time-based index type, then delegates.
        this(indexType(indexType), esClientProvider);
    }

    public ESClient(TimeBasedIndex.IndexType indexType, ESClientProvider esClientProvider) {
        this.indexType = indexType;
        this.esClientProvider = esClientProvider;
        // Both references are taken once here, so this instance keeps them even if the provider
        // later hands out others.
        this.indexManager = esClientProvider.getIndexManager();
        this.client = esClientProvider.get();
    }

    public SearchResponse executeQuery(
            QueryBuilder queryBuilder, String... sourceFields) {

        return executeQuery(queryBuilder, false, sourceFields);
    }

    /**
     * Perform a search query against the index alias
     *
     * @param queryBuilder: The query
     * @return SearchResponse: The query search result
     */
    public SearchResponse executeQuery(
            QueryBuilder queryBuilder, boolean explain, String... sourceFields) {

        // Targets the alias string reported for indexType at the moment of the call.
        SearchRequestBuilder searchRequestBuilder = client.prepareSearch(indexAlias())
                .setQuery(queryBuilder).setExplain(explain);

        // Fields are restricted only when at least one name is given; null or an empty array
        // leaves the request as prepared.
        if (sourceFields != null && sourceFields.length != 0) {
            searchRequestBuilder.addFields(sourceFields);
        }

        // Serializing the query costs work, so it happens only when debug logging is on.
        if (DrivenLogger.LOG.isDebugEnabled()) {
            DrivenLogger.LOG.debug("index: {} query: {}", indexAlias(), toFlatString(searchRequestBuilder));
        }

        // Stopping in finally records failed searches too; exceptions from actionGet pass through
        // here without being wrapped.
        Timer.Context time = SINGLE_REQUEST_TIMER.time();
        try {
            ListenableActionFuture<SearchResponse> searchResponseListenableActionFuture = searchRequestBuilder.execute();
            SearchResponse searchResponse = searchResponseListenableActionFuture.actionGet();
            return searchResponse;
        } finally {
            time.stop();
        }
    }

    public MultiSearchResponse executeAction(QuerySearch querySearch) {
        return executeAction(querySearch.getSearches());
    }

    public SearchResponse executeAction(SearchRequestBuilder search) {
        return executeAction(indexAlias(), search);
    }

    /**
     * index appears only in the log line; the search runs against whatever indices search was
     * prepared with.
     */
    public SearchResponse executeAction(String index, SearchRequestBuilder search) {
        SearchResponse actionGet = null;
        long start = System.currentTimeMillis();
        try {
            if (DrivenLogger.LOG.isDebugEnabled()) {
                DrivenLogger.LOG.debug("index: {} query: {}", index, toFlatString(search));
            }

            Timer.Context time = MULTI_REQUEST_TIMER.time();
            try {
                actionGet = search.execute().actionGet();
            } finally {
                time.stop();
            }

            return actionGet;

        } catch (NoNodeAvailableException e) {
            // The message includes toString, which lists transport addresses and the alias.
            throw new HostNotFoundException("unable to connect to host: " + this, e);
        } catch (ElasticsearchException esEx) {
            // The Elasticsearch message goes only to the server log; the thrown DrivenException
            // carries a generic text and no cause.
            DrivenLogger.LOG.error("failure executing es query: " + esEx.getMessage());
            throw new DrivenException("failure executing es query - details written to server logs");

        } finally {
            // actionGet stays null when execution failed, so duration and hits are logged only for
            // a completed search.
            if (DrivenLogger.LOG.isDebugEnabled() && actionGet != null) {

                SearchHits hits = actionGet.getHits();

                //log some stats
                DrivenLogger.LOG.debug("request duration: {}, total hits: {}", System.currentTimeMillis() - start,
                        (hits == null ? 0L : hits.getTotalHits()));
            }

        }
    }

    public MultiSearchResponse executeAction(List<SearchRequestBuilder> search) {
        long start = System.currentTimeMillis();
        MultiSearchResponse multiSearchResponse = null;
        try {
            if (DrivenLogger.LOG.isDebugEnabled()) {
                DrivenLogger.LOG.debug("index: {} query: {}", indexAlias(), toFlatString(search));
            }

            MultiSearchRequestBuilder multiSearchRequestBuilder = createSearch(search);

            Timer.Context time = MULTI_REQUEST_TIMER.time();
            try {
                ListenableActionFuture<MultiSearchResponse> multiSearchResponseListenableActionFuture = multiSearchRequestBuilder.execute();
                multiSearchResponse = multiSearchResponseListenableActionFuture.actionGet();

            } finally {
                time.stop();

            }

            // A single failed item fails the whole batch, even when the other items succeeded.
            for (MultiSearchResponse.Item item : multiSearchResponse.getResponses()) {
                if (item.isFailure()) {
                    DrivenLogger.LOG.error("partial failure executing es query: " + item.getFailureMessage());
                    throw new DrivenException("partial failure executing es query - details written to server logs");
                }
            }

            return multiSearchResponse;
        } catch (NoNodeAvailableException e) {
            throw new HostNotFoundException("unable to connect to host: " + this, e);
        } catch (ElasticsearchException esEx) {
            // Unlike the single-search path, the Elasticsearch exception is kept as the cause
            // here.
            throw new DrivenException("failed executing query", esEx);
        } finally {
            // Runs on failure as well; sumHits counts a null response as zero hits.
            if (DrivenLogger.LOG.isDebugEnabled()) {
                DrivenLogger.LOG.debug("request duration: {}, total hits: {}", System.currentTimeMillis() - start,
                        sumHits(multiSearchResponse));
            }
        }
    }

    private int sumHits(MultiSearchResponse multiSearchResponse) {
        if (multiSearchResponse == null) {
            return 0;
        }
        // Adds each item's total hits, e.g. items with 3 and 5 hits give 8.
        int sum = 0;
        for (MultiSearchResponse.Item item : multiSearchResponse) {
            sum += item.getResponse().getHits().totalHits();
        }

        return sum;
    }

    public MultiSearchRequestBuilder createSearch(List<SearchRequestBuilder> search) {
        // Requests are added in list order, and the multi-search response returns items in that
        // same order.
        MultiSearchRequestBuilder multiSearch = getClient().prepareMultiSearch();
        for (SearchRequestBuilder builder : search) {
            multiSearch.add(builder);
        }
        return multiSearch;
    }

    public String indexAlias() {
        return indexManager.getTimeBasedIndex(indexType).getAlias();
    }

    /**
     * Writes every request's JSON into one builder, so several requests appear back to back in one
     * string; used only for debug logging.
     */
    private static String toFlatString(List<SearchRequestBuilder> search) {
        XContentBuilder contentBuilder = null;
        try {
            contentBuilder = XContentFactory.contentBuilder(XContentType.JSON);
            for (SearchRequestBuilder searchRequestBuilder : search) {
                searchRequestBuilder.internalBuilder().toXContent(contentBuilder, ToXContent.EMPTY_PARAMS);
            }
            return contentBuilder.string();
        } catch (IOException e) {
            throw new DrivenException("could not print query", e);
        } finally {
            if (contentBuilder != null) {
                contentBuilder.close();
            }
        }
    }

    private static String toFlatString(SearchRequestBuilder search) {
        return toFlatString(Lists.newArrayList(search));
    }

    public Client getClient() {
        return client;
    }

    public void close() {
        // If the provider hands out a shared client, as the ESClientFactory provider does, this
        // closes it for every other holder too.
        if (client != null) {
            client.close();
        }
    }

    public static TimeBasedIndex.IndexType indexType(ProcessType processType) {
        return TimeBasedIndex.IndexType.indexType(processType);
    }

    public static TimeBasedIndex.IndexType indexType(String processTypeName) {
        return indexType(ProcessType.fromString(processTypeName));
    }

    public IndexManager getIndexManager() {
        return indexManager;
    }

    @Override
    public String toString() {
        String addrs = "unknown";
        // Only a TransportClient exposes addresses; any other client shows as unknown.
        if (client instanceof TransportClient) {
            addrs = ((TransportClient) client).transportAddresses().toString();
        }

        // indexAlias consults the IndexManager, so toString also needs it to be set.
        return String.format("[ %s, %s ]", addrs, indexAlias());
    }

    public ESClientProvider getESClientProvider() {
        return esClientProvider;
    }
}
