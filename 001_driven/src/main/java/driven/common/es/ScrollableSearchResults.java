package driven.common.es;

import java.util.Enumeration;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.search.SearchHits;

/**
 * Walks a scroll search page by page. The first response (of a SCAN search it holds no hits) gives
 * the total and the scroll id; each later page is fetched with the same keep-alive.
 */
public class ScrollableSearchResults implements Enumeration<SearchHits> {

    private final Client client;
    private final TimeValue keepAlive;
    private final long totalResults;
    private long remainingRecords;
    private String scrollId;
    private SearchHits pending;

    public ScrollableSearchResults(SearchResponse searchResponse, Client client, Long keepMinutes) {
        this.client = client;
        this.keepAlive = TimeValue.timeValueMinutes(keepMinutes);
        this.totalResults = searchResponse.getHits().getTotalHits();
        this.remainingRecords = totalResults;
        this.scrollId = searchResponse.getScrollId();
        // hits of a non-SCAN first page are handed out before the next scroll page
        if (searchResponse.getHits().getHits().length > 0)
            pending = searchResponse.getHits();
    }

    @Override
    public boolean hasMoreElements() {
        return pending != null || remainingRecords > 0;
    }

    @Override
    public SearchHits nextElement() {
        SearchHits hits = pending;
        pending = null;
        if (hits == null) {
            SearchResponse response = client.prepareSearchScroll(scrollId).setScroll(keepAlive).execute().actionGet();
            scrollId = response.getScrollId();
            hits = response.getHits();
        }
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
