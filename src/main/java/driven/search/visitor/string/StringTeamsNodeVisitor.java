/*
 * Renders a teams node as "teams:( ", then each team match rendered by a fresh StringMatchVisitor,
 * closed by ")". An empty team list writes nothing.
 */
package driven.search.visitor.string;

import driven.search.ast.access.TeamsNode;
import driven.search.ast.match.Match;
import driven.search.visitor.TeamsNodeVisitor;
import driven.search.visitor.VisitorContext;

public class StringTeamsNodeVisitor extends TeamsNodeVisitor {

    StringBuilder builder = new StringBuilder();

    @Override
    public void accessNode(TeamsNode teamsNode, VisitorContext context) {
        if(teamsNode.getTeams().isEmpty()) {
            return;
        }
        builder.append("teams:( ");
        for(Match match: teamsNode.getTeams()) {
            // Team renderings are appended with no separator between them.
            builder.append(match.visit(new StringMatchVisitor(), context).buildString());
        }
        builder.append(")");
    }

    public String buildString() {
        return builder.toString();
    }
}
