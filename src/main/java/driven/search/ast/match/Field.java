/*
 * Describes a searchable field: its query name, an optional stored name, a SearchCase setting and,
 * when built from a SearchableField, the stored type and subtype. getSearchableName picks the
 * stored name when one is set and otherwise falls back to the query name. The copy constructor
 * keeps every attribute but takes a new stored name, and equality and hashing cover all five
 * fields.
 */
package driven.search.ast.match;

import driven.common.util.StringUtil;
import driven.search.SearchCase;
import driven.search.SearchableField;

import java.util.Objects;

public class Field
{
	String        name;
	String        storedName;
	/**
	 * The constructors that take a SearchCase keep this default when given null, while the
	 * SearchableField constructor copies its value as is.
	 */
	SearchCase    searchCase   = SearchCase.None;
	/**
	 * storedType and storedAsSubType are set only by the SearchableField and copy constructors;
	 * the name-based constructors leave them null.
	 */
	Class         storedType;
	SearchableField.SubType  storedAsSubType;

	public Field(SearchableField searchableField) {
		name            = searchableField.fieldName;
		storedName      = searchableField.storedFieldName;
		searchCase      = searchableField.searchCase;
		storedType      = searchableField.storedType;
		storedAsSubType = searchableField.storedAsSubType;
	}

	public Field(String name) {
		this.name = name;
	}

	public Field(String name, SearchCase searchCase) {
		this.name = name;
		if (searchCase != null) {
			this.searchCase = searchCase;
		}
	}

	public Field(String name, String storedName, SearchCase searchCase) {
		this.name = name;
		this.storedName = storedName;
		if (searchCase != null) {
			this.searchCase = searchCase;
		}
	}

	public Field(Field field, String storedFieldName) {
		name            = field.name;
		storedName      = storedFieldName;
		searchCase      = field.searchCase;
		storedType      = field.storedType;
		storedAsSubType = field.storedAsSubType;
	}

	public String getName() {
		return name;
	}

	public String getStoredName() {
		return storedName;
	}

	/**
	 * When StringUtil.isEmpty reports the stored name empty, the query name is used, e.g. a field
	 * named size with stored name sz is searched as sz, and with an empty stored name as size.
	 */
	public String getSearchableName() {
		if (StringUtil.isEmpty(getStoredName())) {
			return getName();
		}
		return getStoredName();
	}

	public SearchCase getSearchCase() {
		return searchCase;
	}

	public Class getStoredType() {
		return storedType;
	}

	public SearchableField.SubType getStoredAsSubType() {
		return storedAsSubType;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (object == null || getClass() != object.getClass()) {
			return false;
		}
		Field field = (Field) object;
		// A field and a copy made with a different stored name are unequal, since storedName is
		// part of this comparison.
		return Objects.equals(name, field.name) &&
			Objects.equals(storedName, field.storedName) &&
			searchCase == field.searchCase &&
			Objects.equals(storedType, field.storedType) &&
			storedAsSubType == field.storedAsSubType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, storedName, searchCase, storedType, storedAsSubType);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("Field{");
		sb.append("name='").append(name).append('\'');
		sb.append(", storedName='").append(storedName).append('\'');
		sb.append(", searchCase=").append(searchCase);
		sb.append(", storedType=").append(storedType);
		sb.append(", storedAsSubType=").append(storedAsSubType);
		sb.append('}');
		return sb.toString();
	}
}
