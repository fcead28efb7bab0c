package driven.search.parser;

import org.parboiled.support.Var;

/**
 * A Var holding a whole number that a parser action can set from the matched text, e.g. the "3"
 * of "last 3 days".
 */
public class IntegerVar extends Var<Integer> {

    public IntegerVar(int value) {
        super(value);
    }

    /**
     * Digit grouping commas are dropped and a fraction is cut off, so "1,000.5" sets 1000.
     */
    public boolean set(String value) {
        return set((int) Double.parseDouble(value.replace(",", "").trim()));
    }
}
