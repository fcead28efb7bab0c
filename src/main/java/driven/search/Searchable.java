/*
 * Marks fields as searchable, with RUNTIME retention so reflection can read it; SearchableField's
 * annotation constructor copies parseType, sensitivity and isNestedField. Unset elements default
 * to a non-nested StringValue search with SearchCase None.
 */
package driven.search;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
@Inherited
public @interface Searchable {
  String fieldName() default "";

  boolean isNestedField() default false;

  SearchType parseType() default SearchType.StringValue;

  SearchCase sensitivity() default SearchCase.None;
}
