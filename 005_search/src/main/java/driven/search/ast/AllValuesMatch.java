package driven.search.ast;

/**
 * A field has a value of *
 */
public class AllValuesMatch extends ValueMatch {

    public AllValuesMatch() {
        super("*");
    }
}
