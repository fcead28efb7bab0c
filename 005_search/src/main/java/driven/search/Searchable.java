/*
 * Marks a field as searchable, readable by reflection at run time; unless set, it allows
 * StringValue searches with SearchCase.None.
 */
package driven.search;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Inherited
public @interface Searchable {
    // the type of search we will allow
    SearchType type() default SearchType.StringValue;

    SearchCase sensitivity() default SearchCase.None;
}
