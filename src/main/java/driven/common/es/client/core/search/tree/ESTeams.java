/*
 * Holds a de-duplicated set of team names. Null or empty input keeps the shared empty set, so
 * isEmpty is true. Equality and hashing go by the name set alone.
 */
package driven.common.es.client.core.search.tree;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * {@link ESQueryTree} requires a set of team names. The team names are used to build child filters based on the Binding schema.
 */
public class ESTeams {

    /**
     * Starts as Collections.emptySet(), which is immutable, and is replaced only when the
     * constructor gets a non-empty list.
     */
    Set<String> teamNames = Collections.emptySet();

    public ESTeams(List<String> teamNames) {
        if (teamNames != null && !teamNames.isEmpty()) {
            // Copying into a HashSet merges duplicates and drops order. For example, ["a", "a",
            // "b"] becomes {"a", "b"}.
            this.teamNames = new HashSet<>(teamNames);
        }
    }

    public boolean isEmpty() {
        return teamNames.isEmpty();
    }

    public Set<String> getTeamNames() {
        // Returns the internal set itself, not a copy.
        return teamNames;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        ESTeams esTeams = (ESTeams) object;
        return Objects.equals(teamNames, esTeams.teamNames);
    }

    @Override
    public int hashCode() {
        return Objects.hash(teamNames);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ESTeams{");
        sb.append("teamNames=").append(teamNames);
        sb.append('}');
        return sb.toString();
    }
}
