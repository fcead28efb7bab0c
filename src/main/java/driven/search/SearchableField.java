/*
 * Describes one searchable field: the name users query by, how its values are parsed and matched,
 * optional allowed values, aliases and length bounds, and where the field is stored. It is built
 * directly from a name and type, by subclasses that set fields, or from a Searchable annotation
 * plus stored-type details, whose collection shape SubType.resolve derives.
 */
package driven.search;

import driven.common.util.StringUtil;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

public class SearchableField {
    public String fieldName;
    public SearchType searchType;

    public enum SubType{
        ListOf,
        MapOf,
        MapOfListOf,
        MapOfMapOf;

        /**
         * Checks the four classes in fixed order and returns the first that is not Void.class, or
         * null when all four are Void. For example, resolve(Void.class, Map.class, List.class,
         * Void.class) returns MapOf even though a later slot is also set.
         */
        public static SubType resolve(Class isListOf, Class isMapOf, Class isMapOfListOf, Class isMapOfMapOf){
            if(notVoid(isListOf)){
                return ListOf;
            }

            if(notVoid(isMapOf)){
                return MapOf;
            }

            if(notVoid(isMapOfListOf)){
                return MapOfListOf;
            }

            if(notVoid(isMapOfMapOf)){
                return MapOfMapOf;
            }

            return null;
        }

        /**
         * Void.class stands for an unset slot; a null argument is not Void.class, so it counts as
         * set.
         */
        public static boolean notVoid(Class isMapOf){
            return isMapOf != Void.class;
        }
    }

    /**
     * Stays None unless a subclass or the annotation constructor replaces it.
     */
    public SearchCase searchCase = SearchCase.None;


    /**
     * values, aliases and the length bounds stay null unless a subclass assigns them, since no
     * constructor here sets them.
     */
    public String[] values;
    public Map<String, String[]> aliases;
    public Integer maxLength;
    public Integer minLength;
    public boolean isNestedField = false;
    public String storedFieldName;
    public Class storedType;
    public SubType storedAsSubType;

    protected SearchableField() {
    }

    public SearchableField(String fieldName, SearchType searchType) {
        this.fieldName = fieldName;
        this.searchType = searchType;
    }

    public SearchableField(String fieldName, String storedFieldName,  Searchable searchable, Class storedType, SubType storedAsSubType) {
        this(fieldName, storedFieldName, searchable);
        this.storedType = storedType;
        this.storedAsSubType = storedAsSubType;
    }

    /**
     * searchCase is overwritten by the annotation's sensitivity, whose default is also None.
     */
    public SearchableField(String fieldName, String storedFieldName,  Searchable searchable) {
        this.fieldName = fieldName;
        this.storedFieldName = storedFieldName;
        this.searchType = searchable.parseType();
        this.searchCase = searchable.sensitivity();
        this.isNestedField = searchable.isNestedField();

    }

    /**
     * Returns storedFieldName unless StringUtil.isEmpty reports it empty, otherwise the
     * user-facing fieldName. For example, fieldName "id" with storedFieldName "uid" searches
     * "uid".
     */
    public String getSearchedName() {
        if (StringUtil.isEmpty(storedFieldName)) {
            return fieldName;
        }
        return storedFieldName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SearchableField that = (SearchableField) o;
        // Arrays are compared by content with Arrays.equals, and every other field of the eleven
        // must match too.
        return isNestedField == that.isNestedField && Objects.equals(fieldName, that.fieldName) && searchType == that.searchType && searchCase == that.searchCase && Arrays.equals(values, that.values) && Objects.equals(aliases, that.aliases) && Objects.equals(maxLength, that.maxLength) && Objects.equals(minLength, that.minLength) && Objects.equals(storedFieldName, that.storedFieldName) && Objects.equals(storedType, that.storedType) && storedAsSubType == that.storedAsSubType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(fieldName, searchType, searchCase, values, aliases, maxLength, minLength, isNestedField, storedFieldName, storedType, storedAsSubType);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SearchableField{");
        sb.append("fieldName='").append(fieldName).append('\'');
        sb.append(", searchType=").append(searchType);
        sb.append(", searchCase=").append(searchCase);
        sb.append(", values=").append(Arrays.toString(values));
        sb.append(", aliases=").append(aliases);
        sb.append(", maxLength=").append(maxLength);
        sb.append(", minLength=").append(minLength);
        sb.append(", isNestedField=").append(isNestedField);
        sb.append(", storedFieldName='").append(storedFieldName).append('\'');
        sb.append(", storedType=").append(storedType);
        sb.append(", asSubType=").append(storedAsSubType);
        sb.append('}');
        return sb.toString();
    }
}
