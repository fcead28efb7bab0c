/*
 * Holds the team matches a request is restricted to, appended in the order given, and passes
 * itself to a TeamsNodeVisitor's accessNode method. Equality compares the lists in order.
 */
package driven.search.ast.access;

import driven.search.ast.Node;
import driven.search.ast.match.Match;
import driven.search.visitor.TeamsNodeVisitor;
import driven.search.visitor.VisitorContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * The teams a request is limited to, in the order given.
 */
public class TeamsNode extends Node {

    List<Match> teams = new ArrayList<>();

    /**
     * Appends rather than replaces, so repeated calls accumulate and duplicates are kept; a null
     * collection throws NullPointerException.
     */
    public void addTeams(Collection<Match> teams) {
        this.teams.addAll(teams);
    }

    /**
     * Returns the live list, so a caller's changes alter this node.
     */
    public List<Match> getTeams() {
        return teams;
    }

    public boolean isEmpty() {
        return teams.isEmpty();
    }

    public <V extends TeamsNodeVisitor> V visit(V visitor, VisitorContext context) {
        visitor.accessNode(this, context);
        return visitor;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        return Objects.equals(teams, ((TeamsNode) object).teams);
    }

    @Override
    public int hashCode() {
        return Objects.hash(teams);
    }

    @Override
    public String toString() {
        return "TeamsNode{teams=" + teams + '}';
    }
}
