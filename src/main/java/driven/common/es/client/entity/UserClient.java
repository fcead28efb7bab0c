/*
 * Reads User documents: single lookups by name or email, users created since a date, substring
 * search on name or email, and weekly date histograms. The single lookups catch every exception,
 * log it and return User.EMPTY, while the list methods pass IOException to the caller.
 */
package driven.common.es.client.entity;

import driven.common.es.client.ESClientProvider;
import driven.common.es.index.TimeBasedIndex;
import driven.common.util.logging.DrivenLogger;
import driven.management.entity.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeFilterBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogram;

public class UserClient extends EntityClient<User> {

	public UserClient(ESClientProvider  esClientProvider) {
		super(esClientProvider, TimeBasedIndex.IndexType.DRIVEN_ENTITY, User.class.getSimpleName());
	}

	/**
	 * Exact term match on name. When several users share the name a warning is logged and the
	 * first hit is returned; any failure, including a parse error, yields User.EMPTY.
	 */
	public User named(String name) {
	    try {

            SearchResponse search = getClient().prepareSearch(getIndex()).setTypes(getType()).
                    setQuery(
                            QueryBuilders.termQuery("name", name)
                    ).execute().actionGet();
            long hits = search.getHits().getTotalHits();
            if (hits == 0) {
                return emptyObject();
            } else if (hits > 1) {
                DrivenLogger.LOG.warn("more than one user with name {}", name);

            }
            return reader.readValue(search.getHits().getAt(0).sourceAsString());
        } catch (Exception ex) {
	        DrivenLogger.LOG.error("error getting user by name", ex);
	        return emptyObject();
        }

	}

    public User withEmail(String email) {
        try {

            // Matches email through a post filter rather than the query; duplicates are handled as
            // in named, returning the first hit.
            SearchResponse search = getClient().prepareSearch(getIndex()).setTypes(getType()).
            setPostFilter(FilterBuilders.termFilter("email", email))
            .setFrom(0).execute().actionGet();

            long hits = search.getHits().getTotalHits();
            if (hits == 0) {
                return emptyObject();
            } else if (hits > 1) {
                DrivenLogger.LOG.warn("more than one user with email {}", email);
            }
            return reader.readValue(search.getHits().getAt(0).sourceAsString());
        } catch (Exception ex) {
            DrivenLogger.LOG.error("error getting user by email", ex);
            return emptyObject();
        }
    }

	@Override
	public User emptyObject() {
		return User.EMPTY;
	}

    public DateHistogram creationReport(){
        return dateHistogram("created",DateHistogram.Interval.WEEK);
    }

    public DateHistogram lastLoginReport(){
        return dateHistogram("lastLogin",DateHistogram.Interval.WEEK);
    }

    /**
     * The aggregation is named after the field so it can be looked up by that same name in the
     * response. It buckets all users by the given interval.
     */
    public DateHistogram dateHistogram(String dateField, DateHistogram.Interval interval){
        SearchResponse response = getClient().prepareSearch(getAlias()).setTypes(getType())
                .setQuery(QueryBuilders.matchAllQuery())
                .addAggregation(
                        AggregationBuilders.dateHistogram(dateField).field(dateField).interval(interval)
                ).execute().actionGet();
        return (DateHistogram)response.getAggregations().get(dateField);
    }

    /**
     * The range starts at date, and that bound is inclusive by default. Hits are paged with the
     * default page size, and the loop stops at the total or at an empty page.
     */
    public List<User> addedSince(Date date) throws IOException{
        List<User> list = new ArrayList<>();
        RangeFilterBuilder filterDateRange =  FilterBuilders.rangeFilter("created").
                from(date);
        SearchRequestBuilder builder = getClient().prepareSearch(getIndex()).setTypes(getType()).
                setPostFilter(filterDateRange)
                .setFrom(0);

        SearchResponse response = builder.execute().actionGet();
        long total = response.getHits().getTotalHits();

        int count = 0;

        while (count < total) {
            if (response.getHits().getHits().length == 0) {
                break;
            }
            for (SearchHit hit : response.getHits()) {
                count++;
                String source = hit.getSourceAsString();
                User user = reader.readValue(source);
                list.add(user);
            }
            if(count<total){
                response = builder.setFrom(count).execute().actionGet();
            }
        }
        return list;
    }

    public List<User> inNameOrEmail(String searchToken) throws IOException {

        // Wrapping the token in asterisks matches it anywhere in the value, so "ann" becomes
        // "*ann*" and matches "joanne". Either should clause is enough for a user to match.
        searchToken = "*" + searchToken + "*";
        SearchRequestBuilder search  = getClient().prepareSearch(getAlias()).setTypes(getType()).setQuery(
                QueryBuilders.boolQuery()
                        .should(QueryBuilders.wildcardQuery("name", searchToken))
                        .should(QueryBuilders.wildcardQuery("email", searchToken))
        )
        .setFrom(0);

        return list(search);
    }
}
