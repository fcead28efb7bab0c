/*
 * Holds the criteria of a tap search. The parent ids and result fields are fixed at construction.
 * The other criteria are optional: tags, owner, protocol, tap and scheme type, kind, a minimum
 * size, a uri and a time range on one status time. The getters return the stored references as
 * they are, without copying lists or arrays.
 */
package driven.common.es.query;

import driven.common.datamodel.scope.StatusTime;

import java.util.List;

import org.joda.time.Instant;

/** Criteria for a search over tap documents; a null criterion is left out of the search. */
public class DirectoryQuery extends Query {
    private final List<String> parentIDs;
    private final String[] resultFields;
    private List<String> tags;
    private String owner;
    private String protocol;
    private String tapType;
    private String schemeType;
    private String kind;
    private Long minSize;
    private String uri;
    /**
     * enteredStatus names the status time that enteredStatusFrom and enteredStatusTo are read
     * together with.
     */
    private StatusTime enteredStatus;
    private Instant enteredStatusFrom;
    private Instant enteredStatusTo;

    /** Taps whose parent (flow) id is one of parentIDs. */
    public DirectoryQuery(List<String> parentIDs, String[] resultFields) {
        this.parentIDs = parentIDs;
        this.resultFields = resultFields;
    }

    public List<String> getParentIDs() {
        return parentIDs;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getOwner() {
        return owner;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getTapType() {
        return tapType;
    }

    public String getSchemeType() {
        return schemeType;
    }

    public String getKind() {
        return kind;
    }

    public Long getMinSize() {
        return minSize;
    }

    public String getUri() {
        return uri;
    }

    public StatusTime getEnteredStatus() {
        return enteredStatus;
    }

    public Instant getEnteredStatusFrom() {
        return enteredStatusFrom;
    }

    public Instant getEnteredStatusTo() {
        return enteredStatusTo;
    }

    /**
     * Returned as given and may be null; Filter's constructor then starts with no result terms.
     */
    @Override
    public String[] getResultFields() {
        return resultFields;
    }
}
