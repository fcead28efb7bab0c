/*
 * A time span that produces a Match bounded according to the given Inclusion.
 */
package driven.search.ast;

import driven.search.ast.match.Match;

public interface Period {

  Match boundedOn(Inclusion inclusion);
}
