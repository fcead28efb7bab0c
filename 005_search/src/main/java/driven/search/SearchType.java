/*
 * Lists the kinds of search a field supports; some kinds accept ranges, and StringValue and
 * DateTime group child kinds.
 */
package driven.search;

public enum SearchType {
    Boolean,
    Term,
    // default options to support
    WildCard, // a*
    Literal, // |(a|c|d|e)
    RegEx, // /a*/

    /**
     * Children must be declared above this constant, since a constant's arguments cannot refer to
     * a constant declared after it.
     */
    StringValue(Term, WildCard, Literal, RegEx),
    ID,
    IDPartial,
    Resource,

    Numeric(true),
    AbsDateTime(true),
    RelDateTime(true),
    DateTime(true, AbsDateTime, RelDateTime),
    Duration(true),
    Bytes(true),
    NumericRange,
    DateRange,
    ;

    boolean supportsRanges = false;
    SearchType[] children;

    SearchType() {
    }

    SearchType(boolean supportsRanges) {
        this.supportsRanges = supportsRanges;
    }

    SearchType(boolean supportsRanges, SearchType... children) {
        this.supportsRanges = supportsRanges;
        this.children = children;
    }

    SearchType(SearchType... children) {
        this.children = children;
    }

    public boolean isSupportsRanges() {
        return supportsRanges;
    }

    public SearchType[] getChildren() {
        return children;
    }

    /**
     * True only for StringValue and DateTime, the two constants given children; the others leave
     * children null.
     */
    public boolean hasChildren() {
        return children != null;
    }
}
