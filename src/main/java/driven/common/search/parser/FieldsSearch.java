/*
 * Builds, once in the constructor, an ordered registry of searchable fields keyed by searched
 * name. It starts from the superclass's fields and then adds every @Searchable field declared on
 * the class of each schema object listed in build(). The insertion-ordered map keeps that order in
 * getSearchableFields(). Unknown field names are disallowed.
 */
package driven.common.search.parser;

import driven.common.util.StringUtil;
import driven.common.util.logging.DrivenLogger;
import driven.management.schema.AppSchema;
import driven.management.schema.ChildSchema;
import driven.management.schema.FlowSchema;
import driven.management.schema.NodeSchema;
import driven.management.schema.ProcessSchema;
import driven.management.schema.SliceSchema;
import driven.management.schema.StepSchema;
import driven.management.schema.annotation.Storable;
import driven.search.Search;
import driven.search.Searchable;
import driven.search.SearchableField;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

public class FieldsSearch extends Search {
	/**
	 * Insertion-ordered, so the inherited fields come first, followed by the schema classes in the
	 * order build() adds them.
	 */
	Map<String, SearchableField> fields = new LinkedHashMap<String, SearchableField>();

	public FieldsSearch() {
		build();
	}

	private void build() {
		// The explicit super call reads the parent's list; the override below would return this
		// still-empty map.
		for (final SearchableField searchableField : super.getSearchableFields()) {
			fields.put(searchableField.getSearchedName(), searchableField);
		}
		addFields(ProcessSchema.Process);
		addFields(AppSchema.App);
		addFields(ChildSchema.ProcessChild);
		addFields(FlowSchema.Flow);
		addFields(StepSchema.Step);
		addFields(NodeSchema.Node);
		addFields(SliceSchema.Slice);
	}

	private void addFields(Object object) {
		@SuppressWarnings("rawtypes")
		Class type = object.getClass();
		for (final Field field : type.getDeclaredFields()) {
			final Searchable searchable = field.getAnnotation(Searchable.class);
			if (searchable != null) {
				// The annotated field's value on the schema object is its qualified storable name;
				// an empty value means the field cannot be stored and is skipped.
				final String storableFieldName = getStringValue(object, field);
				if (StringUtil.isEmpty(storableFieldName)) {
					DrivenLogger.LOG.error("field has no qualified field name: {}, check to see if it is @Storable", field.getName());
					continue;
				}

				final SearchableField searchableField = createSearchableField(field, storableFieldName, searchable);
				// The first declaration for a searched name wins. A later one is only logged: at
				// debug level when equal to the kept one, at error level otherwise.
				final SearchableField found = fields.get(searchableField.getSearchedName());
				if (found == null) {
					fields.put(searchableField.getSearchedName(), searchableField);
				}

				if (found != null) {
					if (found.equals(searchableField)) {
						DrivenLogger.LOG.debug("duplicate equal search field declarations: {}, previous: {}, new: {}", field.getName(),
							found, searchableField);
					} else {
						DrivenLogger.LOG.error("duplicate non-equal search field declarations: {}, previous: {}, new: {}",
							field.getName(), found, searchableField);
					}
				}
			}
		}
	}

	private SearchableField createSearchableField(final Field field, final String storableFieldName, final Searchable searchable) {
		Storable storable = field.getAnnotation(Storable.class);
		String fieldName = field.getName();
		// A non-empty fieldName() on @Searchable overrides the Java field name.
		if (!StringUtil.isEmpty(searchable.fieldName()))
			fieldName = searchable.fieldName();
		if (storable == null) {
			return new SearchableField(fieldName, storableFieldName, searchable);
		}
		@SuppressWarnings("rawtypes")
		Class storeType = storable.storeType();
		// A @Storable annotation adds its store type and a subtype resolved from its listOf,
		// mapOf, mapOfListOf and mapOfMapOf settings.
		final SearchableField.SubType subType = SearchableField.SubType.resolve(storable.listOf(), storable.mapOf(),
			storable.mapOfListOf(), storable.mapOfMapOf());

		return new SearchableField(fieldName, storableFieldName, searchable, storeType, subType);
	}

	/**
	 * Returns null when reflection fails, after logging the object.
	 */
	private String getStringValue(Object object, Field field) {
		try {
			return (String) field.get(object);
		} catch (final IllegalArgumentException exception) {
			DrivenLogger.LOG.error("unable to get value from: {}", object, exception);
		} catch (final IllegalAccessException exception) {
			DrivenLogger.LOG.error("unable to get value from: {}", object, exception);
		}
		return null;
	}

	@Override
	public boolean allowUnknownFields() {
		return false;
	}

	@Override
	public SearchableField[] getSearchableFields() {
		return fields.values().toArray(new SearchableField[fields.size()]);
	}

}
