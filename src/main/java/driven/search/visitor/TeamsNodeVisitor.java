/*
 * Collects the string value of each team match in a teams node, resolved against the visitor
 * context, and exposes them as a list.
 */
package driven.search.visitor;

import driven.search.ast.access.TeamsNode;
import driven.search.ast.match.Match;
import driven.search.ast.match.ValueMatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TeamsNodeVisitor {

    /**
     * Stays an immutable empty list when the node is empty or never visited, so callers must not
     * add to what getTeams returns.
     */
    List<String> teams = Collections.emptyList();

    public void accessNode(TeamsNode teamsNode, VisitorContext context) {
        if (teamsNode.isEmpty()) {
            return;
        }

        // A new list replaces the old one on each non-empty visit, so values from an earlier teams
        // node are dropped rather than appended to.
        teams = new ArrayList<>();
        for (Match team : teamsNode.getTeams()) {
            // Each team is cast to ValueMatch, so any other match kind ends the visit with a
            // ClassCastException.
            teams.add(((ValueMatch)team).getValue(context));
        }
    }

    public List<String> getTeams() {
        return teams;
    }

}
