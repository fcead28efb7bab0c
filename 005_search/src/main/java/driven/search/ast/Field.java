/*
 * Names a field in a query together with how its values' case is handled, defaulting to
 * SearchCase.None.
 */
package driven.search.ast;

import driven.search.SearchCase;

import java.util.Objects;

/**
 * A field in an {@link QueryNode}.
 */
public class Field {
    String name;
    SearchCase searchCase = SearchCase.None;

    public Field(String name) {
        this.name = name;
    }

    /**
     * A null searchCase keeps the None default, so Field("a", null) equals Field("a").
     */
    public Field(String name, SearchCase searchCase) {
        this.name = name;
        if (searchCase != null) {
            this.searchCase = searchCase;
        }
    }

    public String getName() {
        return name;
    }

    public SearchCase getSearchCase() {
        return searchCase;
    }

    /**
     * Equality and hashCode both use name and searchCase, so the same name with different case
     * handling counts as a different field.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        Field field = (Field) object;
        return Objects.equals(name, field.name) && searchCase == field.searchCase;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, searchCase);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Field{");
        sb.append("name='").append(name).append('\'');
        sb.append(", searchCase=").append(searchCase);
        sb.append('}');
        return sb.toString();
    }
}
