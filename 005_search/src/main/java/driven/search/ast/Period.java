/*
 * Lets a match replace itself with a form suited to a given range-bound inclusion.
 */
package driven.search.ast;

public interface Period {
    Match boundedOn(Inclusion inclusion);
}
