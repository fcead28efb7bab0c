package driven.common.es;

import java.util.Enumeration;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.search.SearchHits;

/**
 * Walks a SCAN scroll search page by page: the first response gives the total and the scroll id,
 * each later page is fetched with the same keep-alive.
 */
public class ScrollableSearchResults implements Enumeration<SearchHits> {

    private final Client client;
    private final TimeValue keepAlive;
    private final long totalResults;
    private long remainingRecords;
    private String scrollId;

    public ScrollableSearchResults(SearchResponse searchResponse, Client client, Long keepMinutes) {
        this.client = client;
        this.keepAlive = TimeValue.timeValueMinutes(keepMinutes);
        this.totalResults = searchResponse.getHits().getTotalHits();
        this.remainingRecords = totalResults;
        this.scrollId = searchResponse.getScrollId();
    }

    @Override
    public boolean hasMoreElements() {
        return remainingRecords > 0;
    }

    @Override
    public SearchHits nextElement() {
        SearchResponse response = client.prepareSearchScroll(scrollId).setScroll(keepAlive).execute().actionGet();
        scrollId = response.getScrollId();
        SearchHits hits = response.getHits();
        // an empty page ends the scroll even when documents went away since the count was taken
        remainingRecords = hits.getHits().length == 0 ? 0 : Math.max(0, remainingRecords - hits.getHits().length);
        return hits;
    }

    public Long getTotalResults() {
        return totalResults;
    }

    public long getRemainingRecords() {
        return remainingRecords;
    }
}
