/*
 * Keywords that RequestParser matches without regard to case: the teams clause and the two
 * spellings of the aggregation prefix.
 */
package driven.search.parser;

public enum QueryTerms {
    TEAMS("teams"),
    AGG("agg"),
    AGGREGATION("aggregation");

    private final String name;

    QueryTerms(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
