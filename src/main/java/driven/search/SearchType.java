/*
 * Enumerates search value types. A grouping constant lists its member types as children, and
 * supportsRanges marks types usable in ranges; only Numeric, Duration, Bytes, AbsDateTime,
 * RelDateTime and DateTime set it.
 */
package driven.search;

public enum SearchType {
    Boolean,
    Term,
    WildCard,
    Literal,
    RegEx,
    /**
     * Children must be declared above the constant that names them, because referencing a later
     * constant here is an illegal forward reference.
     */
    StringValue(Term, WildCard, Literal, RegEx),

    ID,
    IDPartial,
    Resource,

    Numeric(true),
    Duration(true),
    Bytes(true),
    NumberValue(Numeric, Duration, Bytes),
    NumericRange,

    AbsDateTime(true),
    RelDateTime(true),
    DateTime(true, AbsDateTime, RelDateTime),

    DateRange;

    boolean supportsRanges = false;
    SearchType[] children;

    SearchType() {

    }

    SearchType(boolean supportsRanges) {
      this.supportsRanges = supportsRanges;
    }

    SearchType(boolean supportsRanges, SearchType... children){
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

    public boolean hasChildren(){
        return children != null;
    }
}
